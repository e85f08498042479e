/*
 * Loads the game's static resources and keeps them in static arrays: bitmap fonts, images and one
 * sound player from the boot file, then textures, effects, arenas and cars, and the language
 * tables. Resource data is mostly length-prefixed blocks read through readBytes, which reports
 * each requested amount to GameEngine.tickIntro. loadTextures has to fill the texture array first
 * because loadEffects, loadArenas and loadCars take textures from it, and it calls them in that
 * order. Car names encode a level digit after a slash. isLicensed computes a cached flag from an
 * application property value and one resource.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameAssets {
   /**
    * String hash codes that the key fragment extracted in isLicensed is compared against.
    */
   private static int[] allowedHashes = new int[]{-1312091904};
   /**
    * initialized makes isLicensed compute only once; licensed starts true and changes only when
    * the check reaches the resource scan.
    */
   private static boolean initialized = false;
   private static boolean licensed = true;
   private static MultiFont[] modelSets;
   private static AnimatedSprite3D[] effectSets;
   private static Image[] images;
   private static Player[] players = null;
   private static Texture[] textures = new Texture[7];
   private static Vehicle[] cars = new Vehicle[5];
   private static ArenaSection[] arenas = new ArenaSection[4];
   private static float[] arenaScales = new float[4];
   private static int[] arenaColors = new int[4];
   /**
    * Each entry is NAME/level with a single digit from 0 to 4; there are five names per level, 25
    * in all.
    */
   private static String[] carNames = new String[]{"CAMPER/0", "GREEN/0", "DEADMAN/0", "THUNDER/0", "SCREAMER/0", "HAVOC/1", "BASTARD/1", "KICKER/1", "BRUTAL/1", "VOLCANO/1", "SLEEKY/2", "CHUCKY/2", "DARKER/2", "SILVER/2", "BANDITO/2", "SHREDDER/3", "HUNTER/3", "SEEKER/3", "DUSTER/3", "EXPLODER/3", "CRASHER/4", "BLASTING/4", "BADMAN/4", "BUZZING/4", "STILETTO/4"};
   private static ResourceFile carsFile = null;
   private static ResourceFile arenaFile = null;
   private static ResourceFile texturesFile = null;
   private static ResourceFile effectsFile = null;
   private static ResourceFile langFile = null;
   private static String[] langNames = null;
   private static String[] langValues = null;
   private static Figure carFigure = null;
   private static Texture carTexture = null;
   private static float carScale;

   /**
    * Loops because read may return fewer bytes than asked. It stops at end of stream (read returns
    * -1) or when the buffer is full, so a short stream leaves the tail zeroed. tickIntro receives
    * the requested amount, not the count actually read.
    */
   private static final byte[] readBytes(DataInputStream dis, int amount) throws IOException {
      byte[] buf = new byte[amount];
      int sum = 0;

      int read;
      do {
         read = dis.read(buf, sum, amount - sum);
         sum += read;
      } while(read >= 0 && sum < buf.length);

      GameEngine.tickIntro(amount);
      return buf;
   }

   private static final byte[] readBlock(DataInputStream dis) {
      try {
         // The block is an int length followed by that many bytes; checked exceptions leave
         // unchecked through rethrow.
         return readBytes(dis, dis.readInt());
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static final float readScale(DataInputStream dis) throws IOException {
      // Fixed-point value in thousandths: a stored 1500 gives 1.5F, so the range is about -32.768
      // to 32.767.
      return 0.001F * dis.readShort();
   }

   static Image readImage(DataInputStream dis) {
      try {
         int len = dis.readInt();
         byte[] buf = readBytes(dis, len);
         Image img = Image.createImage(buf, 0, len);
         // The encoded byte array is no longer referenced once the image exists, so a collection
         // here can reclaim it.
         System.gc();
         return img;
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   private static Figure readFigure(DataInputStream dis) {
      return new Figure(readBlock(dis));
   }

   static final DataInputStream openResource(String name) {
      String fn = "/data/" + name;
      InputStream in = GameEngine.midlet.getClass().getResourceAsStream(fn);
      // A missing resource raises IllegalArgumentException instead of returning null.
      if (in == null) {
         throw new IllegalArgumentException("Can't open resource file: " + name);
      } else {
         return new DataInputStream(in);
      }
   }

   static void loadTextures() {
      try {
         ResourceFile rf = null;
         if (texturesFile == null) {
            texturesFile = new ResourceFile("/data/textures.irf");
         }

         // Entry 0 holds seven texture blocks back to back; index 0 is the arena floor, 1 is
         // shared by the sky, wheels and effects, and 2 to 6 are car skins.
         DataInputStream dis = texturesFile.openEntry(0);

         for(int i = 0; i < 7; ++i) {
            textures[i] = new Texture(readBlock(dis), true);
         }

         loadEffects();
         loadArenas();
         loadCars();
      } catch (IOException e) {
      }

   }

   /**
    * Reads a shared wheel scale and figure, then five vehicle records. Each record is mass and max
    * energy as plain shorts, seven scaled shorts, a sticker count with its figures, and a tire-set
    * count with four figures per set, so 2 sets give 8 figures.
    */
   private static void loadCars() throws IOException {
      ResourceFile rf = null;
      if (carsFile == null) {
         carsFile = new ResourceFile("/data/cars.irf");
      }

      DataInputStream dis = carsFile.openEntry(0);
      carScale = readScale(dis);
      carFigure = readFigure(dis);
      carTexture = textures[1];

      for(int i = 0; i < 5; ++i) {
         float mass = dis.readShort();
         float maxEnergy = dis.readShort();
         float accelFwd = readScale(dis);
         float accelRev = readScale(dis);
         float boostMult = readScale(dis);
         float steerRate = readScale(dis);
         float damping = readScale(dis);
         float grip = readScale(dis);
         float suspension = readScale(dis);
         byte numStickers = dis.readByte();
         Figure[] stickers = new Figure[numStickers];

         for(int j = 0; j < numStickers; ++j) {
            stickers[j] = readFigure(dis);
         }

         byte tireSets = dis.readByte();
         // four wheel figures per tire set
         Figure[] tires = new Figure[tireSets << 2];

         for(int j = 0; j < tires.length; ++j) {
            tires[j] = readFigure(dis);
         }

         Vehicle c = new Vehicle(stickers, tires, tireSets, mass, maxEnergy, accelFwd, accelRev, boostMult, steerRate, damping, grip, suspension);
         // Every vehicle shares one wheel figure, texture 1 and one scale.
         c.setWheelModel(carFigure, carTexture, carScale);
         cars[i] = c;
         // The name is the key "_carN", not an entry of carNames.
         cars[i].setName(carKey(i));
      }

   }

   private static void loadArenas() {
      try {
         ResourceFile rf = null;
         if (arenaFile == null) {
            arenaFile = new ResourceFile("/data/arena.irf");
         }

         DataInputStream dis = arenaFile.openEntry(0);
         // World scale is stored in hundredths, so 250 gives 2.5F. The sky figure is shared by
         // every arena.
         float worldScale = 0.01F * dis.readShort();
         Figure sky = readFigure(dis);
         sky.setTexture(textures[1]);
         byte numArenas = dis.readByte();

         for(int i = 0; i < numArenas; ++i) {
            byte fracInt = dis.readByte();
            short red = dis.readShort();
            short green = dis.readShort();
            short blue = dis.readShort();
            // A byte of 75 becomes a grip of 0.75F.
            float fraction = fracInt / 100.0F;
            // The shorts are packed as RGB, so red 255, green 128 and blue 0 give 0xFF8000.
            int color = red << 16 | green << 8 | blue;
            arenaScales[i] = fraction;
            arenaColors[i] = color;
            Figure floor = readFigure(dis);
            ArenaSection arena = new ArenaSection(sky, floor, worldScale);
            arena.setGrip(arenaScales[i]);
            arena.generateMesh(arenaColors[i]);
            arena.setTexture(textures[0]);
            arenas[i] = arena;
         }
      } catch (Throwable t) {
         throw rethrow(t);
      }

   }

   static Vehicle selectCar(int carIndex, int brandIndex) {
      // The template is copied so per-race texture changes leave cars[carIndex] untouched.
      Vehicle c = cars[carIndex].copy();
      Texture stickersTex = null;
      Texture wheelsTex = textures[6];
      // A negative brand uses texture 6 for both parts and sets the flag. Otherwise cars 0 to 3
      // use texture 2 or 3 and the rest 4 or 5, picked by brand 0 or any other brand; car 4 with
      // brand 1 gets texture 5.
      if (brandIndex < 0) {
         stickersTex = textures[6];
      } else if (carIndex < 4) {
         stickersTex = brandIndex == 0 ? textures[2] : textures[3];
      } else if (carIndex >= 0) {
         stickersTex = brandIndex == 0 ? textures[4] : textures[5];
      }

      c.setTextures(stickersTex, wheelsTex, brandIndex < 0);
      return c;
   }

   static String carKey(int carIndex) {
      return "_car" + carIndex;
   }

   static ArenaSection getArena(int arenaIndex) {
      return arenas[arenaIndex];
   }

   static String arenaKey(int arenaIndex) {
      return "_arena" + arenaIndex;
   }

   private static final void ensureLangFile() {
      if (langFile == null) {
         langFile = new ResourceFile("/data/lang.irf");
      }

   }

   /**
    * Fills names and values together, so index i refers to the same entry in both. An entry that
    * fails to read or lacks the "lang" tag is shown as "ULANG".
    */
   private static final void loadLangTable() {
      ensureLangFile();
      langNames = langFile.getNames();
      langValues = new String[langNames.length];

      for(int i = 0; i < langValues.length; ++i) {
         DataInputStream dis = langFile.openEntry(i);
         String s = "ULANG";

         try {
            String t = dis.readUTF();
            if (t.equals("lang")) {
               s = dis.readUTF();
            }
         } catch (IOException e) {
         }

         langValues[i] = s;
      }

   }

   static final String[] getLangValues() {
      if (langValues == null) {
         loadLangTable();
      }

      return langValues;
   }

   static final String[] getLangNames() {
      if (langNames == null) {
         loadLangTable();
      }

      return langNames;
   }

   private static final int findLangIndex(String name) {
      // Fetching values first makes sure both arrays are loaded before the loop.
      String[] values = getLangValues();
      String[] names = getLangNames();

      for(int i = 0; i < values.length; ++i) {
         if (names[i].equals(name)) {
            return i;
         }
      }

      // -1 means no entry has that name.
      return -1;
   }

   static final void selectLang(int index) {
      ensureLangFile();
      DataInputStream dis = langFile.openEntry(index);
      // A bad index or unreadable entry throws here, and applyLang catches it.
      Localizer.load(dis);
   }

   /**
    * If the stored index cannot be loaded, the stored language is reset to 0 so that the next call
    * has a valid entry.
    */
   static final synchronized void applyLang() {
      try {
         selectLang(GameState2.getLanguage());
      } catch (Exception e) {
         GameState2.setLanguage(0, true);
      }

   }

   /**
    * Uses the first two characters of a locale code, so "de-DE" looks up "de". It falls back to
    * "en", then to entry 0.
    */
   static final int langIndexOf(String code) {
      String lang = "en";
      if (code != null) {
         lang = code.substring(0, 2);
      }

      int index = findLangIndex(lang);
      if (index < 0) {
         index = findLangIndex("en");
      }

      if (index < 0) {
         index = 0;
      }

      return index;
   }

   /**
    * Reads one stream in a fixed order: four font sets, then five images, then one sound. Each
    * part starts where the previous one ended. A part that fails with a caught exception leaves
    * its slot null.
    */
   static final void loadBoot() {
      DataInputStream dis = (new ResourceFile("/data/boot.irf")).openEntry(0);
      modelSets = new MultiFont[4];

      int i;
      for(i = 0; i < 4; ++i) {
         try {
            MultiFont set = new MultiFont();
            // A font set is a range count and a layout flag, then for each range its start and end
            // codes, separator width, vertical size, one width byte per code and an image.
            int numSets = dis.readByte();
            boolean isVerticalLayout = dis.readByte() > 0;

            while(numSets-- > 0) {
               short startCode = dis.readShort();
               short endCode = dis.readShort();
               short separatorWidth = dis.readShort();
               short verticalSize = dis.readShort();
               // Inclusive range, so codes 32 to 126 need 95 widths.
               int[] widths = new int[endCode - startCode + 1];

               for(int wi = 0; wi < widths.length; widths[wi++] = dis.readByte()) {
               }

               set.addGlyphSet(new BitmapFont(readImage(dis), widths, startCode, endCode, separatorWidth, verticalSize, isVerticalLayout));
            }

            modelSets[i] = set;
         } catch (IOException e) {
         }
      }

      images = new Image[5];

      for(i = 0; i < 5; ++i) {
         try {
            // readImage rethrows IOException unchecked; this lets the catch below compile
            if (false) {
               throw (IOException)null;
            }

            images[i] = readImage(dis);
         } catch (IOException e) {
         }
      }

      players = new Player[1];

      for(i = 0; i < 1; ++i) {
         try {
            byte format = dis.readByte();
            byte numLoop = dis.readByte();
            byte[] buf = readBytes(dis, dis.readInt());
            String type = null;
            // An unknown format byte leaves the content type null.
            switch(format) {
            case 0:
               type = "audio/midi";
               break;
            case 1:
               type = "audio/amr";
               break;
            case 2:
               type = "audio/x-wav";
            }

            Player p = Manager.createPlayer(new ByteArrayInputStream(buf), type);
            p.realize();
            // In MMAPI a loop count of -1 plays indefinitely.
            p.setLoopCount(numLoop);
            players[0] = p;
         } catch (Exception e) {
         }
      }

   }

   public static final MultiFont getModelSet(int index) {
      return modelSets[index];
   }

   /**
    * Builds three sprite animations cut from texture 1. Each record is a tile-column byte, three
    * scaled shorts, then tile width, height, u and v as shorts. A failed record leaves its slot
    * null.
    */
   private static final void loadEffects() {
      ResourceFile rf = null;
      if (effectsFile == null) {
         effectsFile = new ResourceFile("/data/effects.irf");
      }

      DataInputStream dis = effectsFile.openEntry(0);
      effectSets = new AnimatedSprite3D[3];

      for(int i = 0; i < 3; ++i) {
         try {
            byte tileCols = dis.readByte();
            float tx = readScale(dis);
            float ty = readScale(dis);
            float speed = readScale(dis);
            short tw = dis.readShort();
            short th = dis.readShort();
            short tu = dis.readShort();
            short tv = dis.readShort();
            AnimatedSprite3D effect = new AnimatedSprite3D(textures[1], tw, th, tu, tv, tileCols, tx, ty, speed);
            effectSets[i] = effect;
         } catch (Exception e) {
         }
      }

   }

   public static final AnimatedSprite3D getEffectSet(int index) {
      return effectSets[index];
   }

   public static final Image getImage(int index) {
      return images[index];
   }

   static final Player getPlayer(int index) {
      return players[index];
   }

   static final int getPlayerCount() {
      return players != null ? players.length : 0;
   }

   static final int getCarCount() {
      return carNames.length;
   }

   static final int collectCarNames(String[] out, int minLevel, int maxLevel, int maxBrands) {
      int count = 0;

      // Keeps table order and stops when out is full. With levels 1 to 2 it returns HAVOC through
      // BANDITO, ten names.
      for(int i = 0; i < carNames.length && count < out.length; ++i) {
         int level = getLevelOf(carNames[i]);
         if (level >= minLevel && level <= maxLevel) {
            out[count++] = carNames[i];
         }
      }

      return count;
   }

   static final void copyCarNames(String[] out) {
      // Copies the first out.length names; an array longer than carNames makes arraycopy throw.
      System.arraycopy(carNames, 0, out, 0, out.length);
   }

   static final String[] getCarNames() {
      return carNames;
   }

   static final String getNamePart(String carName) {
      // 47 is '/', so "GREEN/0" gives "GREEN"; a name without a slash throws.
      int index = carName.indexOf(47);
      return carName.substring(0, index);
   }

   static final int getLevelOf(String carName) {
      int index = carName.indexOf(47) + 1;
      // 48 is '0', so "HAVOC/1" gives level 1.
      return carName.charAt(index) - 48;
   }

   /**
    * Computed once and cached. With no property value, or one that does not pass a check before
    * the resource scan, licensed keeps its initial true.
    */
   static final boolean isLicensed() {
      String key = GameEngine.hiddenPropertyValue;
      if (!initialized) {
         initialized = true;
         if (key != null) {
            key = key.trim().toLowerCase();
            // Compares against a prefix produced by MathUtil.shiftChars.
            String prefix = MathUtil.shiftChars("9EEAi^^");
            if (key.startsWith(prefix)) {
               int pos = "9EEAi^^".length();
               int firstSlash = key.indexOf(47, pos);
               if (firstSlash >= 0) {
                  int lastDot = key.lastIndexOf(46, firstSlash);
                  if (lastDot >= 0) {
                     int sndLastDot = key.lastIndexOf(46, lastDot - 1);
                     if (sndLastDot > 0 && key.substring(sndLastDot + 1, lastDot).equals("com")) {
                        sndLastDot = key.lastIndexOf(46, sndLastDot - 1);
                     }

                     int keyHash = key.substring(sndLastDot > 0 ? sndLastDot + 1 : pos, firstSlash).hashCode();
                     boolean allowed = false;

                     for(int i = 0; i < allowedHashes.length; ++i) {
                        if (allowedHashes[i] == keyHash) {
                           allowed = true;
                           break;
                        }
                     }

                     if (allowed) {
                        InputStream is = GameEngine.midlet.getClass().getResourceAsStream(MathUtil.shiftChars("^|t%p\\x}u^|p}xut$%]|u"));
                        if (is != null) {
                           StringBuffer sb = new StringBuffer();
                           prefix = MathUtil.shiftChars("|xs=6E\\y2C\\&#{");

                           try {
                              while(true) {
                                 int ch;
                                 if ((ch = is.read()) < 0) {
                                    // A final line without a line break is checked here as well.
                                    if (sb.length() > 0 && sb.toString().startsWith(prefix)) {
                                       allowed = false;
                                    }
                                    break;
                                 }

                                 // 10 and 13 end a line; spaces and control characters are
                                 // dropped, so lines are compared without whitespace.
                                 if (ch == 10 || ch == 13) {
                                    if (sb.toString().startsWith(prefix)) {
                                       allowed = false;
                                       break;
                                    }

                                    sb.setLength(0);
                                 } else if (ch > 32) {
                                    sb.append((char)ch);
                                 }
                              }
                           } catch (IOException e) {
                              // A read failure counts as not allowed.
                              allowed = false;
                           }

                           licensed = allowed;
                        }
                     }
                  }
               }
            }
         }
      }

      return licensed;
   }

   /**
    * The cast to T is erased, so a checked exception passes through undeclared. The return type
    * lets callers write throw rethrow(t) to end the branch.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T)t;
   }
}
