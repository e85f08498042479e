/*
 * Models a fixed circular arena floor of the given radius, centred on the origin, as a Node3D that
 * the physics treats as immovable: inverse mass and inertia are zero, velocity is zero, and
 * impulses and damage do nothing. generateMesh fills a command array with 120 random quads inside
 * the circle, each with a darkened copy of the section colour. render draws the auxiliary figure,
 * then those quads, then the main figure, with the first two layers switched by static flags
 * shared by every section. drawBackground paints a flat sky and ground split. The geometry methods
 * give clearance from the rim, ray distance to the rim and an inward normal.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * アリーナのセクション.
 */
public final class ArenaSection implements Node3D {
	/* 内部乱数発生器. */
	private Random random = new Random();

	/* 補助の描画データを描画するかどうかのフラグ. */
	private static boolean showEnvironment = false;

	/* ポリゴンデータを描画するかどうかのフラグ. */
	private static boolean showSurfaces = false;

	/* セクションの角度. */
	private float grip;

	/* セクションの半径. */
	public final float radius;

	/* セクションの描画する色. */
	private int color;

	/* セクションを構成するポリゴンデータ（ヘッダ2 + 頂点12*120 + 色120 + 終端1）. */
	private int[] surfaceCommands = new int[1563];

	/* セクションのメインとなる描画データ. */
	private Figure arenaFigure;

	/* 補助の描画データ. */
	private Figure environmentFigure;

	/**
	 * 新たなセクションを生成する.
	 * 
	 * @param figureTemplate メインとなる描画データ.
	 * @param cachedShape 補助の描画データ.
	 * @param radius セクションの半径
	 */
	public ArenaSection( Figure figureTemplate, Figure cachedShape, float radius ) {
		this.radius = radius;
		this.arenaFigure = figureTemplate;
		this.environmentFigure = cachedShape;
	}

	/* 角度を取得する. */
	public final float getGrip() {
		return grip;
	}

	/* 角度を設定する. */
	public final void setGrip( float grip ) {
		this.grip = grip;
	}

	/* 描画する色を取得する. */
	public final int getColor() {
		return color;
	}
	/**
	* セクションを構成するポリゴンデータを生成し、それを描画するポリゴンの色を設定します。
	*/
	public final void generateMesh(int color) {
		// Call this before render shows the surfaces and before drawBackground uses the colour;
		// each call places the quads at new random positions.
		this.color = color;
		int v = 0;
		// Two header words come first, and the terminator written at the end closes the list that
		// Renderer3D.drawCommands is given.
		surfaceCommands[v++] = 0xfe000001;
		surfaceCommands[v++] = 0x04780800;
		// 円内のランダムな位置に120個の四角形の頂点を生成する
		for (int i = 0; i < 120; i++) {
			// r and theta are used as x and z offsets drawn uniformly from [-radius, radius); a
			// point outside the circle is rejected by stepping i back, so exactly 120 corners land
			// inside, e.g. radius 10 with r=8 and theta=7 gives 113 > 100 and is drawn again.
			float r = 2f*radius*(random.nextFloat()-.5f);	
			float theta  = 2f*radius*(random.nextFloat()-.5f);
			if(r*r+theta*theta>radius*radius){
				i--;
				continue;
			}
			// The random term is multiplied by 0, so every quad is 0.8 units on a side; only its
			// first corner is checked, so quads near the rim may reach past it.
			float size = .8f+random.nextFloat()*0f;
			float r2 = r+size;
			float th2 = theta+size;
			// 0
			surfaceCommands[v++] = Renderer3D.toFixed(r);
			// Every vertex has y = 0, so the quads lie flat in the x–z plane.
			surfaceCommands[v++] = 0;
			surfaceCommands[v++] = Renderer3D.toFixed(theta);
			// 1
			surfaceCommands[v++] = Renderer3D.toFixed(r2);
			surfaceCommands[v++] = 0;
			surfaceCommands[v++] = Renderer3D.toFixed(theta);
			// 2
			surfaceCommands[v++] = Renderer3D.toFixed(r2);
			surfaceCommands[v++] = 0;
			surfaceCommands[v++] = Renderer3D.toFixed(th2);
			// 3
			surfaceCommands[v++] = Renderer3D.toFixed(r);
			surfaceCommands[v++] = 0;
			surfaceCommands[v++] = Renderer3D.toFixed(th2);
		}
		// colors
		int f = (color >>> 16)&0xff;
		int ig = (color >>> 8)&0xff;
		int h = color & 0xff;
		int d;
		for (int i = 0; i < 120; i++) {
			d = (random.nextInt(3)+1);
			// Each channel is darkened by 16, 32 or 48 and stops at 0, so a channel value of 0x10
			// minus 0x20 becomes 0x00.
			surfaceCommands[v++] = Math.max(f-(d<<4), 0)<<16 | Math.max(ig-(d<<4), 0)<<8 | Math.max(h-(d<<4), 0);
		}
		// v is 2 + 1440 + 120 = 1562 here, the last slot of the array.
		surfaceCommands[v] = 0x80000000;
	}

	/* 補助の描画データにテクスチャをセットする. */
	public final void setTexture(Texture texture) {
		this.environmentFigure.setTexture(texture);
	}

	public final float getRadius() {
		return this.radius;
	}

	public static void setShowEnvironment(boolean showEnvironment) {
		ArenaSection.showEnvironment = showEnvironment;
	}

	public static void setShowSurfaces(boolean showSurfaces) {
		ArenaSection.showSurfaces = showSurfaces;
	}

	public final void drawBackground( Graphics g, int pX, int pY, int width, int height ) {
		// step is the horizon row: half the height times the camera depth scale, clamped to
		// 0..height-1, e.g. height 200 and scale 0.6 give 60.
		int step = (int) ((height>>1)*CameraController.getDepthScale());
		if(step<0)
			step = 0;
		else if(step>=height)
			step = height-1;
		// When the environment figure is shown, no sky band is painted here and only the ground is
		// filled.
		if ( !showEnvironment ) {
			g.setColor(0x5395ca);
			g.fillRect(pX, pY, width, step);
		}
		g.setColor( color );
		g.fillRect( pX, pY+step, width, height-step );
	}

	/**
	 * 各描画データを順に描画します。
	 */
	public final void render( Graphics3D g3d, float cosA, float sinA ) {
		if ( showEnvironment ) {  
			Renderer3D.drawFigure(g3d, environmentFigure, null);
		}
		// The flush after each layer keeps the drawing order: the auxiliary figure, then the
		// surface quads, then the main figure on top.
		g3d.flush();
		
		if ( showSurfaces ) {
			Renderer3D.drawCommands(g3d, surfaceCommands);
		}
		g3d.flush();
		
		Renderer3D.drawFigure(g3d, arenaFigure, null);
		g3d.flush();
		
	}

	public final int getType() {
		return 0;
	}

	public final boolean containsPoint( float[] p ) {
		// Reads p[0] and p[1] as x and z; the inequality is strict, so points on the rim count as
		// outside.
		return p[0]*p[0]+p[1]*p[1]<radius*radius;
	}

	public final boolean containsOffset( float x, float y ) {
		return x*x+y*y<radius*radius;
	}

	/* 円の外縁からある座標までの距離を求める. */
	private float clearanceAt( float x, float z ) {
		/*
		 * 求められる距離は（半径-中心点と座標の距離）に等しい.
		 */  
		return radius-(float) Math.sqrt(x*x+z*z);
	}

	public final float clearanceOf( float[] p ) {
		return clearanceAt(p[0], p[1]);
	}

	/**
	 * Distance along the ray from (ox, oy) in direction (sin a, cos a) to the circle: sd projects
	 * the start onto the direction, dd is the start's offset across it and gd is half the chord;
	 * the far hit sd+gd is used unless it lies behind, e.g. start (0, 0), radius 5 gives 5.
	 */
	public final float intersectRayDistance( float ox, float oy, float a ) {
		float r = radius,
		nx = (float) Math.sin(a),
		ny = (float) Math.cos(a);
		float sd = -(nx*ox+ny*oy);
		float dd = ox*ny-oy*nx;
		float gd = r*r-dd*dd;
		gd = (float) Math.sqrt(gd);	
				float rev = sd+gd;
		if ( rev<0f ) 
			rev = sd-gd;
		return rev;     
	}

	public final void reflectNormal( float[] p, float[] n ) {
		// The normal points from p toward the centre before it is passed to
		// MathUtil.normalizeVector.
		n[0] = -p[0];
		n[1] = -p[1];
		MathUtil.normalizeVector(n, 0);
	}
	
	public final int sideOf( float x, float y, float a ) {
		// The sign of x·cos a − y·sin a gives the side of the line through the origin at angle a;
		// exactly on the line counts as -1.
		double gd = x*Math.cos(a)-y*Math.sin(a);
		return gd>0. ? 1 : -1;
	}

	public final void getPointVelocity( float x, float z, float[] velocity ) {
		// The section does not move, so every point's velocity is zero.
		velocity[0] = velocity[1] = 0.0f;
	}

	public final boolean touches( Node3D p ) {
		// A node reporting type 0, as this section does, is never tested against it; any other
		// type makes the check through that node's touches with this section as argument.
		if ( p.getType()!=0 ) {
			return p.touches(this);
		}
		return false;
	}

	public final float getInverseMass() {
		return 0;
	}

	public final float getInverseInertia() {
		return 0;
	}

	public final float getX() {
		return 0;
	}

	public final float getZ( ) {
		return 0;
	}

	public final void applyImpulse( float x, float z, float impulseX, float impulseZ, float forceX, float forceZ ) {
	}

	public final float getBoundingRadius() {
		return 0;
	}

	public final void addDamage(float energy, float x, float z, float impulseX, float impulseZ) {
	}

	public final float distanceTo( float x, float y ) {
		// Positive inside, zero on the rim and negative outside, e.g. radius 10 at (6, 8) gives 0.
		return clearanceAt(x, y);
	}

public final float getKineticEnergy(){return 0;}
public final float getRestitution(){return 0;}
	
}
