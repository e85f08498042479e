/**
 * 複数タップ入力方式をキー入力に適用するためのクラス.
 *  
 */
public final class MultiTapInput {
	/**
	 * Turns digit keys into letters the keypad way: repeated presses of one digit step through
	 * that digit's run of characters and then the digit itself, each step sent to the InputField
	 * as a provisional insert. A different key, flush, or more than 1000 units summed through
	 * accumulateHold since the last press commits the character. If the key was still down at that
	 * point, the digit itself is committed. press, accumulateHold, reset and flush are
	 * synchronized, so calls from different threads see the same state.
	 */
	private static String multiTapChars = " .,_ABCabcDEFdefGHIghiJKLjklMNOmnoPQRSpqrsTUVtuvWXYZwxyz"; // index= 0..9=30..39
	/**
	 * Start of each digit's run in multiTapChars, indexed by digit; a run ends where the next
	 * begins, digit 9's at the string's end, e.g. digit 2 covers indices 4..9, "ABCabc".
	 */
	private static int[] charOffsets = { multiTapChars.indexOf(' '), multiTapChars.indexOf('.'), 
			multiTapChars.indexOf('A'), multiTapChars.indexOf('D'), multiTapChars.indexOf('G'), multiTapChars.indexOf('J'), 
			multiTapChars.indexOf('M'), multiTapChars.indexOf('P'), multiTapChars.indexOf('T'),	multiTapChars.indexOf('W') };
	
	/* 文字の入力先. */
	private final InputField listener;

	/* 現在のキー入力コード. */
	private int currentKey;

	/* long pressと判定するためのタイマカウンタ. */
	private int pressCount;

	/* キーが押されたタイミング（リピートを開始）. */
	private boolean repeating;

	/* 連続でキーが押された回数（１以上の値）. */
	private int repeatCount;

	/* 実際に出力すべき文字（キー入力に対応すべき文字が無ければ -1）. */
	private int outputChar;

	/* インスタンスを構築する. */
	public MultiTapInput( InputField listener ) {
		this.currentKey = -1;
		this.pressCount = 0;
		this.repeating = false;
		this.repeatCount = 0;
		this.outputChar = -1;
		this.listener = listener;
	}

	/* 入力キーが属する周期を返す. */
	private static int cycleLength( int key ) {
		// Run length plus one slot for the digit; e.g. key '2' (50): the next run starts at 10, so
		// nxs = 9 and len = 1 + 9 − 4 + 1 = 7. Non-digit keys have cycle 1.
		int len = 1;
		if ( isDigit(key) ) {
			int nxs;
			if ( key>=57 ) {
				nxs = multiTapChars.length()-1;
			} else {
				nxs = charOffsets[key-48+1]-1;
			}
			len += nxs-keyOffset(key)+1;
		}
		return len;
	}

	/* 入力キーが文字列多重タップ対象の数字かどうかを判定する. */
	private static boolean isDigit( int key ) {
		return (int) key>=48 && (int) key<=57;
	}

	/* 文字コードが印字可能な範囲かどうかを判定する. */
	public static final boolean isPrintable( int key ) {
		int keyIndex = (int) key;
		return keyIndex>=32 && keyIndex<=122;
	}

	/* 入力キーが対応する文字列の開始位置を返す. */
	private static int keyOffset( int key ) {
		return charOffsets[key-48];
	}

	/* 現在のキー入力に対して出力すべき文字を設定する. */
	private void computeOutput() {
		int out = -1;
		// The last slot of the cycle outputs the key code itself, e.g. key '2' pressed 7 times
		// gives index 6 and '2', and an 8th press wraps to 'A'.
		if ( currentKey!=-1 && repeatCount>0 ) {
			int cycle = cycleLength(currentKey),
					index = (repeatCount-1)%cycle;
			if ( isDigit(currentKey) && index<cycle-1 ) {
				int charIndex = keyOffset(currentKey)+index;
				out = multiTapChars.charAt(charIndex);
			} else {
				out = currentKey;
			}
		}
		this.outputChar = out;
	}

	/* 文字を出力する. */
	private void commitChar() {
		// The output is computed before reset clears the key and count, so the committed character
		// is the last one shown.
		computeOutput();
		reset();
		if ( listener!=null ) {
			listener.insertChar(outputChar, true);
		}
	}

	/* 現在のキー入力に対応すべき文字が無いかどうかを判定する. */
	private synchronized boolean isIdle() {
		return currentKey==-1;
	}

	/* エッジ検出とリピート機能付きのキー入力を行う. */
	public final synchronized void press( int key, boolean edge ) {
		if ( edge ) {
			int newKey = key;
			MultiTapInput self = this;
			if ( self.currentKey!=-1 ) {
				// A different key commits the pending character first, and reset drops repeatCount
				// to 0 so the new key starts at its first character.
				if ( newKey!=self.currentKey ) {
					self.commitChar(); //テキストに挿入
				}
			}
			self.currentKey = newKey;
			self.repeatCount++;
			self.computeOutput();
			if ( self.listener!=null ) {
				self.listener.insertChar(self.outputChar, false);
			}
		}
		// Every press or release restarts the hold timer, and repeating takes the edge flag.
		this.pressCount = 0;
		this.repeating = edge;
	}

	/* 親スレッドで経過時間を蓄積させる関数. */
	public final synchronized void accumulateHold( int elapsed ) {
		if ( !isIdle() ) {
			pressCount += elapsed; //pressCountを始点として加算
			if ( pressCount>1000 ) {
				if ( repeating ) {
					// Setting repeatCount to the cycle length selects the last slot, so a digit
					// still held commits the digit itself.
					repeatCount = cycleLength(currentKey); //周期の長さが設定される
				}
				commitChar(); //テキストに挿入
			}
		}
	}

	/* 現在のキー入力状態をリセットする. */
	public final synchronized void reset() {
		this.currentKey = -1;
		this.repeatCount = 0;
		this.repeating = false;
		this.pressCount = 0;
	}

	/* 入力中の文字があればコミットさせる. */
	public final synchronized void flush() {
		if ( !isIdle() ) {
			commitChar();
		}
	}
}
