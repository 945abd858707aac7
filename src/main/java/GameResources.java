/*
 * Loads and prepares the game's shared resources from the JAR. It builds a bitmap font and a digit
 * strip from offset tables, reads pages of localized text, wraps and draws text, and assembles,
 * textures and measures the car models. Static initializers run in declaration order, so the font,
 * glyphs and car groups load when the class is first used. meshSizes reads playerGroups, so it
 * must stay declared after it. getString and the digit methods need loadLanguageSection and
 * loadDigits first; clearCaches empties those tables again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

// All members are static: use them as GameResources.method(), with no instance.
public abstract class GameResources {

	// Dollar icon
	public static final Image dollarImage = loadImage("/dollar.png");
	// Part mesh IDs for visibility bits 0-1
	public static final int[] bit0Ids = new int[] { 2002, 2001, 2000 };
	// Part mesh IDs for visibility bits 6-7
	public static final int[] bit6Ids = new int[] { 2003, 2004, 2005 };
	// Part mesh IDs for visibility bits 2-3
	public static final int[] bit2Ids = new int[] { 2006, 2007, 2008 };
	// Part mesh IDs for visibility bits 4-5
	public static final int[] bit4Ids = new int[] { 2009, 2010, 2011 };
	// The three car model groups
	public static final Group[] playerGroups = loadPlayerGroups();
	// X/Y/Z size of each car model's mesh
	public static final float[][] meshSizes = computeMeshSizes();
	// Decal tint colours
	public static final int[] decalColors = {
		 -1, -13378049, -2263279, -7803341
	};
	/**
	 * loadFont also sets textHeight. Because textHeight is declared below without an initializer,
	 * the value written here survives the rest of class initialization.
	 */
	private static final Font defaultFont = loadFont();
	/**
	 * loadFontGlyphs also fills fontPositions, fontHeight and fontMaxWidth. Those fields are
	 * declared below without initializers, which is what keeps the values written here.
	 */
	private static final Image[] fontGlyphs = loadFontGlyphs();
	/**
	 * Each mask has exactly two bits set: 3 is bits 0-1, 33 is bits 0 and 5, 48 is bits 4-5, 24 is
	 * bits 3-4, 12 is bits 2-3 and 6 is bits 1-2.
	 */
	public static final byte[] bitPatterns = { 3, 33, 48, 24, 12, 6 };
	// Whether text is drawn with tight letter spacing
	private static boolean tightSpacing = false;
	// Runtime state
	// LCDUI commands
	public static Command primaryCommand;
	/**
	 * The secondary and back commands, like the primary one, are set only by loadLanguageSection,
	 * and clearCaches sets them back to null.
	 */
	public static Command secondaryCommand;
	public static Command backCommand;
	// Image cache
	public static Hashtable imageCache = null;
	/**
	 * Holds one page of up to 235 lines read from resourcetext.txt; element n-1 holds string n, as
	 * read by getString.
	 */
	private static String[] resourceStrings;   // localized strings
	/**
	 * Entry k is the x offset of glyph k in font.png, so glyph k's width is entry k+1 minus entry
	 * k. The table has one more entry than there are glyph images.
	 */
	private static short[] fontPositions;         // font glyph offsets
	private static Image[] digitImages;       // digit images (0-9)
	/**
	 * Entries d and d+1 bound digit d in digits.png; null until loadDigits succeeds.
	 */
	private static short[] digitPositions;       // digit offsets
	/**
	 * Height of font.png, shared by every glyph image.
	 */
	private static byte fontHeight;               // glyph height
	private static int textHeight;        // text height
	/**
	 * Starts at -1 and is raised to the widest glyph slice while loadFontGlyphs runs.
	 */
	private static int fontMaxWidth;       // widest glyph
	private static int digitHeight;        // digit height
	// Constants for the atan approximation
	private static final double tan30Deg = Math.tan(0.5235987755982988D);
	/**
	 * atanApprox shifts arguments above tan15Deg by 30 degrees, so the polynomial only sees small
	 * values.
	 */
	private static final double tan15Deg = Math.tan(0.2617993877991494D);

	/**
	 * After this call, getString, drawNumber, getNumberWidth, getCharWidth and getGlyphCount throw
	 * a NullPointerException until their tables are loaded again. In the code here, the font
	 * offsets are loaded only by the static initializer.
	 */
	public static final void clearCaches() {
		fontPositions = null;
		digitImages = null;
		digitPositions = null;
		resourceStrings = null;
		GameResources.primaryCommand = null;
		GameResources.secondaryCommand = null;
		backCommand = null;
	}

	// Loads an image
	public static final Image loadImage(String filename) {
		// Type 0 selects the image path in loadResource; the result is null when the file cannot
		// be read.
		return (Image) loadResource(filename, 0);
	}

	// Loads M3G objects
	public static final Object3D[] loadModels(String dataName) {
		// An odd type makes loadResource use the M3G Loader; the result is null on an IOException.
		return (Object3D[]) loadResource(dataName, 1);
	}

	// Loads a resource: M3G objects when bit 0 of type is set, else an image
	private static Object loadResource(String filename, int type) {
		Object data = null;
		if (imageCache == null) {
			imageCache = new Hashtable();
		}
		// Only an IOException is caught, which leaves data null. Runtime exceptions, such as one
		// for a null name, reach the caller.
		try {
			// Only bit 0 is tested, so type 3 also loads M3G objects.
			if ((type & 1) == 1) {
				data = Loader.load(filename);
			} else {
				data = Image.createImage(filename);
			}
		} catch (IOException e) {}
		return data;
	}

	// Draws a bordered background bar
	public static final void drawBorderBar(Graphics g, int i, int j, int k) {
		// i is the top y, j the height and k the width, all starting at x 0. The bar is filled
		// first, then single-pixel lines are drawn over its top row and its bottom row (y + j -
		// 1).
		int y = i;
		g.setColor(30872);
		g.fillRect(0, y, k, j);
		g.setColor(41152);
		g.drawLine(0, y, k, y);
		g.setColor(19551);
		g.drawLine(0, y + j - 1, k, y + j - 1);
	}

	// Draws a number with the digit images
	public static final void drawNumber(Graphics g, int i, int j, int k) {
    // Negative values are drawn as 0.
    if (i < 0) {
      i = 0;
    }
    // l is the pen x. Each digit is drawn with anchor TOP|LEFT (20) at row k.
    int l = j;
    String s = Integer.toString(i);
    for (int d = 0; d < s.length(); d++) {
      int i1 = Integer.parseInt(s.substring(d, d + 1));
      // The digit's width comes from consecutive offsets; for example, offsets 0, 12, 20 give
      // digit 0 a width of 12 and digit 1 a width of 8.
      int j1 = digitPositions[i1 + 1] - digitPositions[i1];
      g.drawImage(digitImages[i1], l, k, 20);
      // Each step overlaps the next digit by 3 pixels. getNumberWidth subtracts the same 3 to stay
      // in step with this.
      l += j1 - 3;
    }
  }

	// Digit height
	public static final int getDigitHeight() {
		return digitHeight;
	}

	// Width of a number
	public static final int getNumberWidth(int i) {
    if (i < 0) {
      i = 0;
    }
    int k = 0, l = 0;
    String s = Integer.toString(i);
    for (int j = 0; j < s.length(); j++) {
      k = Integer.parseInt(s.substring(j, j + 1));
      // Sums each digit's width minus 3, as drawNumber advances; with digit widths 12 and 8 the
      // result is 9 + 5 = 14.
      l += digitPositions[k + 1] - digitPositions[k] - 3;
    }
    return l;
  }

	// The font
	public static final Font getFont() {
		return defaultFont;
	}

	// Reads the digit offsets (digitspositions.txt) and cuts out the digit images
	public static final void loadDigits() {
    // Any failure, such as a missing file or a line that is not a number, is swallowed and leaves
    // the digit fields partly set or null.
    try {
      // Each line is one x offset into digits.png, and N+1 offsets bound N digit images.
      // drawNumber needs at least 11 offsets so that digits 0-9 exist.
      String as[] = readAllLines("/digitspositions.txt");
      digitPositions = new short[as.length];
      for (int i = 0; i < as.length; i++) {
        digitPositions[i] = (short) Integer.parseInt(as[i]);
      }
      Image img = Image.createImage("/digits.png");
      digitHeight = img.getHeight();
      digitImages = new Image[digitPositions.length - 1];
      for (int j = 0; j < digitImages.length; j++) {
        int width = digitPositions[j + 1] - digitPositions[j];
        // Copies one slice of the strip into its own RGB image, keeping alpha, so each digit can
        // be drawn at any x.
        int pixels[] = new int[width * digitHeight];
        img.getRGB(pixels, 0, width, digitPositions[j], 0, width, digitHeight);
        digitImages[j] = Image.createRGBImage(pixels, width, digitHeight, true);
      }
    } catch (Exception exception) {
    }
  }

	// Text height
	public static final int getTextHeight() {
		return textHeight;
	}

	// Loads the given language's text section and creates the commands
	public static final void loadLanguageSection(int i) {
    // If text is loaded, drop all references to it
    if (resourceStrings != null) {
      // Clearing first lets the old page and commands be collected before the new page is read.
      resourceStrings = null;
      primaryCommand = null;
      secondaryCommand = null;
      backCommand = null;
    }
    // Load the new section
    resourceStrings = readLines("/resourcetext.txt", 235 * i, 235);
    // Create the LCDUI commands
    new Command(getString(10), 4, 0);
    new Command(getString(60), 4, 0);
    new Command(getString(7), 7, 0);
    new Command(getString(11), 2, 0);
    // The primary command is an OK command labelled with string 22.
    primaryCommand = new Command(getString(22), 4, 0);
    new Command(getString(8), 4, 0);
    new Command(getString(9), 2, 0);
    new Command(getString(38), 4, 0);
    // The secondary command is an EXIT command labelled with string 39.
    secondaryCommand = new Command(getString(39), 7, 0);
    new Command(getString(109), 4, 0);
    // The back command uses the BACK type and string 122.
    backCommand = new Command(getString(122), 2, 0);
    new Command(getString(171), 4, 0);
  }

	// A loaded text string (numbered from 1)
	public static final String getString(int i) {
		// String n is element n-1, so getString(1) is the first line of the page. Valid n runs
		// from 1 to the number of lines read, at most 235.
		return resourceStrings[i - 1];
	}

	// Reads some lines of a resource file, from a given line on
	public static final String[] readLines(String s, int topIndex, int pageSize) {
		// Opening the stream through an Object's class makes a leading '/' resolve s from the root
		// of the JAR.
		InputStream is = null;
		Vector v = new Vector();
		StringBuffer buf = new StringBuffer();
		char ch;
		int bytesRead;
		int k = 0;
		int targetIndex = 0;
		// i1 is how many lines to collect; once k reaches it, areaFull stops the read loop.
		int i1 = pageSize;
		boolean areaFull = false;
		try {
			Object obj1 = new Object();
			is = obj1.getClass().getResourceAsStream(s);
			try {
				// Each byte is cast to a char, so the file is read as single-byte characters. A
				// '\r' stays in buf until trim removes it.
				for (ch = (char) (bytesRead = is.read());
						bytesRead != -1 && areaFull == false;
						ch = (char) (bytesRead = is.read())) {
					// Lines before topIndex are skipped just by counting newlines.
					if (targetIndex < topIndex) {
						if (ch == '\n') {
							targetIndex++;
						}
					} else if (ch == '\n') {
						// A line that starts with a space keeps exactly one leading space after
						// trimming; for example, '   Go ' becomes ' Go'.
						if (buf.charAt(0) == ' ') {
							v.addElement(new StringBuffer().append(" ").append(buf.toString().trim()).toString());
						} else {
							v.addElement(buf.toString().trim());
						}
						k++;
						if (k == i1) {
							areaFull = true;
						}
						buf = new StringBuffer();
					} else {
						buf.append(ch);
					}
				}
				// Text after the last newline is kept only when the page is not already full.
				if (areaFull == false) {
					v.addElement(buf.toString().trim());
				}
			} finally {
				// The stream is closed even when reading throws. A missing resource gives a null
				// stream, and the exception that follows yields an empty array.
				is.close();
			}
		} catch (Exception e) {
		}
		// Whatever lines were collected before an exception are still returned.
		String aString[] = new String[v.size()];
		for (int j = 0; j < v.size(); j++) {
			aString[j] = (String) v.elementAt(j);
		}
		return aString;
	}

	// Reads all lines of a resource file
	public static final String[] readAllLines(String s) {
		InputStream is = null;
		Vector v = new Vector();
		StringBuffer buf = new StringBuffer();
		char ch;
		int i;
		try {
			Object obj1 = new Object();
			is = obj1.getClass().getResourceAsStream(s);
			// Splits on '\n' only and trims each line, so '\r\n' files still give clean lines. The
			// text after the last newline is always added, so a file ending in a newline yields a
			// trailing empty string.
			for (ch = (char) (i = is.read());
					i != -1;
					ch = (char) (i = is.read())) {
				if (ch == '\n') {
					v.addElement(buf.toString().trim());
					buf = new StringBuffer();
				} else {
					buf.append(ch);
				}
			}
			v.addElement(buf.toString().trim());
			is.close();
		} catch (Exception e) {
		}
		// A missing file ends up here with an empty Vector, giving an empty array.
		String aString[] = new String[v.size()];
		for (int j = 0; j < v.size(); j++) {
			aString[j] = (String) v.elementAt(j);
		}
		return aString;
	}

	// Replaces the {n} placeholders with the values in args
	public static final String formatMessage(String text, Object args[]) {
		// Placeholders are numbered from 0: formatMessage("Lap {0} of {1}", {2, 3}) gives "Lap 2
		// of 3".
		StringBuffer result = new StringBuffer();
		int pos = 0;
		int left = text.indexOf("{", pos);
		while (left != -1) {
			int right = text.indexOf("}", left);
			// An opening brace with no closing brace copies the rest of the text unchanged and
			// ends the loop.
			if (right == -1) {
				result.append(text.substring(pos));
				pos = text.length();
			} else {
				result.append(text.substring(pos, left));
				try {
					// A non-numeric or out-of-range index drops the whole placeholder, braces
					// included, from the output.
					int index = Integer.parseInt(text.substring(left + 1, right));
					// String.valueOf renders a null argument as "null".
					result.append(String.valueOf(args[index]));
					pos = right + 1;
				} catch (Exception e) {
					pos = right + 1;
				}
			}
			left = text.indexOf("{", pos);
		}
		if (pos < text.length()) {
			result.append(text.substring(pos, text.length()));
		}
		return result.toString();
	}

	/**
	 * Writes the homogeneous point (px, py, pz, 1) into point, which needs at least 4 elements. It
	 * then maps the point from model's space into reference's space, using trans as scratch. The
	 * result is left in point, with point[3] holding the w component.
	 */
	public static final void transformPoint(Node model, Node reference, Transform trans,
			float px, float py, float pz, float point[]) {
		point[0] = px;
		point[1] = py;
		point[2] = pz;
		point[3] = 1.0F;
		model.getTransformTo(reference, trans);
		trans.transform(point);
	}

	// The model file name of a character
	public static final String getCharacterModelName(int i) {
		// Index 1 and index 0 pick named models. Any other index, including 2, gives "player",
		// which loadCarGroup turns into "/player.m3g".
		String s = "player";
		if (i == 1) {
			s = "dom";
		} else if (i == 0) {
			s = "brian";
		}
		return s;
	}

	// The character's description, for the menus
	public static final String getCharacterLabel(int metaIndex) {
		// Index 1 gives string 74, index 0 gives string 75, and anything else gives string 76.
		if (metaIndex == 1) {
			return getString(74);
		} else if (metaIndex == 0) {
			return getString(75);
		} else {
			return getString(76);
		}
	}

	// The name of a cheat option
	public static final String getCheatName(int cheat) {
		// Cheats 0-2 map to strings 99-101, cheat 3 to string 120, and anything higher to 218.
		if (cheat < 3) {
			// Negative cheat numbers also take this branch and read strings below 99.
			return getString(99 + cheat);
		}
		if (cheat == 3) {
			return getString(120);
		} else {
			return getString(218);
		}
	}

	// The name of a rival character
	public static final String getRivalName(int rival) {
		// Only rival 0 is special; every other value uses string 81.
		if (rival == 0) {
			return getString(21);
		} else {
			return getString(81);
		}
	}

	// Formats milliseconds as 00:00:00
	public static final String formatTime(int milliSec) {
    // For example, 83456 ms gives 1 minute with 23456 left, then 23 seconds with 456 left, then 45
    // hundredths: "01:23:45". Minutes are not capped, so 100 minutes prints as "100".
    int msUsed = milliSec;
    int minutes = msUsed / 60000;
    msUsed -= minutes * 60000;
    int seconds = msUsed / 1000;
    msUsed -= seconds * 1000;
    int hundredths = msUsed / 10;
    // Each field gets a leading zero only when it is below 10.
    return new StringBuffer().append(minutes < 10 ? "0" : "").append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).append(":").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
  }

	/**
	 * Walks the group recursively, from the last child to the first. It sets each submesh's
	 * compositing blending to REPLACE (68) and each light's colour to 0xFFFFFF. Submeshes without
	 * an appearance or compositing mode are skipped. Each recursive call also asks for a garbage
	 * collection on return. loadCarGroup calls this for models loaded with flag false.
	 */
	public static final void resetGroupAppearance(Group group) {
    Node node;
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      node = group.getChild(i);
      if (node instanceof Mesh) {
        Mesh mesh = (Mesh) node;
        for (int j = 0; j < mesh.getSubmeshCount(); j++) {
          Appearance appearance = mesh.getAppearance(j);
          if (appearance != null) {
            CompositingMode compositingMode = appearance.getCompositingMode();
            if (compositingMode != null) {
              compositingMode.setBlending(68);
            }
          }
        }
      } else if (node instanceof Light) {
        ((Light) node).setColor(16777215);
      } else if (node instanceof Group) {
        resetGroupAppearance((Group) node);
      }
    }
    Runtime.getRuntime().gc();
  }

	/**
	 * Recursively sets texture unit 0 of each submesh to FUNC_REPLACE (228) and its compositing
	 * mode to REPLACE (68), so lighting does not change the texture's colour. Lights are left
	 * alone, unlike in resetGroupAppearance.
	 */
	public static final void applyTextureBlending(Group group) {
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			Node node = group.getChild(i);
			if (node instanceof Mesh) {
				Mesh mesh = (Mesh) node;
				for (int j = 0; j < mesh.getSubmeshCount(); j++) {
					Appearance appearance = mesh.getAppearance(j);
					if (appearance != null) {
						if (appearance.getTexture(0) != null) {
							appearance.getTexture(0).setBlending(228);
						}
						CompositingMode compositingMode = appearance.getCompositingMode();
						if (compositingMode != null) {
							compositingMode.setBlending(68);
						}
					}
				}
			} else if (node instanceof Group) {
				applyTextureBlending((Group) node);
			}
		}
		Runtime.getRuntime().gc();
	}

	/**
	 * Returns a car group to an identity pose and removes what was attached to it. Translation,
	 * orientation and the general transform are cleared. The first child, which must be a Group as
	 * loadCarGroup builds it, gets identity orientation. The group is removed from its parent, and
	 * the first mesh found with ID 4000 (shadow) and with ID 4001 (nos) is removed. Rendering is
	 * re-enabled last.
	 */
	public static final void resetAndDetach(Group group) {
		((Transformable)group).setTranslation(0F, 0F, 0F);
		((Transformable)group).setOrientation(0F, 0F, 0F, 1.0F);
		Transform transform;
		(transform = new Transform()).setIdentity();
		((Transformable)group).setTransform(transform);
		((Transformable)group).getCompositeTransform(transform);
		Group group1 = (Group)group.getChild(0);
		((Transformable)group1).setOrientation(0F, 0F, 0F, 1.0F);
		Group group2;
		if ((group2 = (Group)((Node)group).getParent()) != null) {
			group2.removeChild(group);
		}
		Node node1;
		if ((node1 = (Node)((Object3D)group).find(4000)) != null) {
		((Group)node1.getParent()).removeChild(node1);
		}
		if ((node1 = (Node)((Object3D)group).find(4001)) != null) {
		((Group)node1.getParent()).removeChild(node1);
		}
		((Node)group).setRenderingEnable(true);
	}

	// Loads a car model group from its file
	public static final Group loadCarGroup(int i, boolean flag) {
    // The outer group is what callers move. The model sits in group1 as its child 0, which
    // applyDecal and resetAndDetach rely on.
    Group group = new Group();
    Group group1 = new Group();
    try {
      String s = new StringBuffer().append("/").append(getCharacterModelName(i)).append(".m3g").toString();
      Object3D aobject3d[] = null;
      aobject3d = Loader.load(s);
      Group group2;
      // Without a World, the first root object is taken as the model group; otherwise each Mesh
      // and Group child of the World is moved into group1.
      if ((group2 = findWorld(aobject3d)) == null) {
        group1 = (Group) aobject3d[0];
      } else {
        Node anode[];
        int j;
        // Children are copied into an array first because removeChild shifts the indices that
        // getChild would use.
        for (anode = new Node[group2.getChildCount()], j = 0; j < anode.length; j++) {
          anode[j] = group2.getChild(j);
        }
        for (j = 0; j < anode.length; j++) {
          if ((anode[j] instanceof Mesh) || (anode[j] instanceof Group)) {
            group2.removeChild(anode[j]);
            group1.addChild(anode[j]);
          }
        }
        // Texture blending is applied only on the World path.
        applyTextureBlending(group1);
      }
    } catch (Exception exception) {
    }
    // A load failure still returns a wrapper around an empty group1. With flag false, compositing
    // is also forced to REPLACE and lights are set to white; loadPlayerGroups passes true only for
    // index 2.
    if (!flag) {
      resetGroupAppearance(group1);
    }
    group.addChild(group1);
    Runtime.getRuntime().gc();
    return group;
  }

	// Adds the car's shadow
	public static final void addShadow(Group group, int carIndex, boolean highDetail) {
		Mesh mesh = null;
		try {
			// Picks "/shadow.m3g" or "/shadowlow.m3g" according to highDetail.
			String s = new StringBuffer().append("/shadow").append(highDetail ? "" : "low").append(".m3g").toString();
			Object3D aobject3d[] = null;
			Group group3;
			aobject3d = Loader.load(s);
			if ((group3 = findWorld(aobject3d)) != null) {
				int i1 = 0;
				for (i1 = 0; i1 < group3.getChildCount(); i1++) {
					if (!(group3.getChild(i1) instanceof Mesh)) {
						continue;
					}
					group3.getChild(i1);
				}
			}
			// The first root object must be a Mesh; otherwise the ClassCastException is swallowed
			// and nothing is added.
			mesh = (Mesh) aobject3d[0];
			// ID 4000 lets resetAndDetach find and remove the shadow.
			mesh.setUserID(4000);
			// Scaled to 90% of the car's measured X and Z size, so meshSizes must already be
			// filled; a 2 by 4 car gets scale factors 1.8 and 3.6.
			mesh.setScale(meshSizes[carIndex][0] * 0.9F, 1.0F, meshSizes[carIndex][2] * 0.9F);
			group.addChild(mesh);
		} catch (Exception e) {
		}
	}

	/**
	 * Loads "/nos.m3g" and attaches a mesh from it to group with user ID 4001. Without a World,
	 * the first root object is used; otherwise the last Mesh child of the World is used. The mesh
	 * is placed a quarter of the car's X size to the side, 0.3 up, and half its Z size back; X 2
	 * and Z 4 give (0.5, 0.3, -2). Failures are swallowed, and the mesh found so far, possibly
	 * null, is returned.
	 */
	public static final Mesh addNosMesh(int carIndex, Group group) {
		Mesh mesh = null;
		try {
			String s = "/nos.m3g";
			Object3D aobject3d[] = null;
			Group group2;
			aobject3d = Loader.load(s);
			if ((group2 = findWorld(aobject3d)) == null) {
				mesh = (Mesh) aobject3d[0];
			} else {
				int i = 0;
				for (i = 0; i < group2.getChildCount(); i++) {
					if (!(group2.getChild(i) instanceof Mesh)) {
						continue;
					}
					mesh = (Mesh) group2.getChild(i);
				}
			}
			mesh.setUserID(4001);
			mesh.setTranslation(meshSizes[carIndex][0] / 4F, 0.3F, -meshSizes[carIndex][2] / 2.0F);
			group.addChild(mesh);
		} catch (Exception e) {
		}
		return mesh;
	}

	// Creates a decal texture for a car
	public static final Texture2D createDecalTexture(int decalIndex, boolean flag, int color) {
		// Starts from "/player.png", draws decal<decalIndex>.png over it when decalIndex is above
		// 0, and tints the result. It is then wrapped as an RGB (99) Image2D, which drops alpha.
		Texture2D tex = null;
		try {
			String s = "/player.png";
			Image sourceImg = Image.createImage(s);
			int imageWidth = sourceImg.getWidth();
			int imageHeight = sourceImg.getHeight();
			// Drawing into a mutable image of the same size lets the decal be composited over the
			// base before the pixels are read.
			Image img = Image.createImage(imageWidth, imageHeight);
			img.getGraphics().drawImage(sourceImg, 0, 0, 20);
			if (decalIndex > 0) {
				String fileName = new StringBuffer().append("/decal").append(decalIndex).append(".png").toString();
				Image decalImg = Image.createImage(fileName);
				img.getGraphics().drawImage(decalImg, 0, 0, 20);
			}
			int pixels[] = new int[imageWidth * imageHeight];
			img.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
			tintPixels(pixels, color, imageWidth, imageHeight);
			Image rgbImg = Image.createRGBImage(pixels, imageWidth, imageHeight, false);
			Image2D image2D = new Image2D(99, rgbImg);
			tex = new Texture2D(image2D);
			// With flag true the texture uses FUNC_MODULATE (227), so lighting shades it; with
			// flag false it uses FUNC_REPLACE (228).
			if (!flag) {
				tex.setBlending(228);
			} else {
				tex.setBlending(227);
			}
		} catch (Exception e) {
		}
		// The result is null if any of the images fails to load.
		return tex;
	}

	/**
	 * Builds one texture and sets it as texture unit 0 on each submesh of each Mesh directly under
	 * the car's first child. Meshes inside nested groups are not touched. All those appearances
	 * share the same Texture2D.
	 */
	public static final void applyDecal(Group car, int decalIdx, boolean flag, int color) {
		Texture2D tex = createDecalTexture(decalIdx, flag, color);
		Group containerGroup = (Group) car.getChild(0);
		for (int i = 0; i < containerGroup.getChildCount(); i++) {
			if (!(containerGroup.getChild(i) instanceof Mesh)) {
				continue;
			}
			Mesh mesh = (Mesh) containerGroup.getChild(i);
			for (int j = 0; j < mesh.getSubmeshCount(); j++) {
				mesh.getAppearance(j).setTexture(0, tex);
			}
		}
		Runtime.getRuntime().gc();
	}

	// Enables the part meshes by the visibility bits; re-textures when the decal or colour changed
	public static final void updateVisibleParts(Group car, int visibilityBits, int oldVisibilityBits, boolean flag) {
    Mesh mesh;
    // Everything is hidden first, so only the parts chosen by the current bits end up visible.
    hideAllParts(car);
    // Bits 0-1 give 0 for no part, or 1-3 for bit0Ids index 0-2.
    int i = visibilityBits & 3;
    if (i > 0 && (mesh = (Mesh) car.find(bit0Ids[(i >> 0) - 1])) != null) {
      mesh.setRenderingEnable(true);
    }
    // Bits 6-7 pick from bit6Ids the same way; for example, 0x80 gives (128 >> 6) - 1 = 1.
    i = visibilityBits & 192;
    if (i > 0 && (mesh = (Mesh) car.find(bit6Ids[(i >> 6) - 1])) != null) {
      mesh.setRenderingEnable(true);
    }
    // Bits 4-5 always show one part: values 0 and 1 both pick index 0, 2 picks index 1 and 3 picks
    // index 2.
    i = (visibilityBits & 48) >> 4;
    if (i > 0) {
      i--;
    }
    if ((mesh = (Mesh) car.find(bit4Ids[i])) != null) {
      mesh.setRenderingEnable(true);
    }
    // Bits 2-3 follow the same rule for bit2Ids.
    i = (visibilityBits & 12) >> 2;
    if (i > 0) {
      i--;
    }
    if ((mesh = (Mesh) car.find(bit2Ids[i])) != null) {
      mesh.setRenderingEnable(true);
    }
    // Bits 8-9 choose the decal and bits 10-11 index decalColors; for example, 0x500 gives decal 1
    // and colour 1.
    int decalIdx = (visibilityBits & 768) >> 8;
    boolean decalChanged = (oldVisibilityBits & 768) >> 8 != decalIdx;
    boolean colorChanged = (visibilityBits & 3072) >> 10 != (oldVisibilityBits & 3072) >> 10;
    int color = decalColors[(visibilityBits & 3072) >> 10];
    // The texture is rebuilt only when the decal or colour differs from oldVisibilityBits, so
    // passing equal old and new bits skips rebuilding it.
    if (decalChanged || colorChanged) {
      applyDecal(car, decalIdx, flag, color);
    }
  }

	// Hides all optional part meshes
	public static final void hideAllParts(Group car) {
		// All twelve part IDs must exist under car; for a missing one, find returns null and the
		// call throws.
		for (int i = 0; i < 3; i++) {
			((Mesh) car.find(bit0Ids[i]))
					.setRenderingEnable(false);
			((Mesh) car.find(bit6Ids[i]))
					.setRenderingEnable(false);
			((Mesh) car.find(bit2Ids[i]))
					.setRenderingEnable(false);
			((Mesh) car.find(bit4Ids[i]))
					.setRenderingEnable(false);
		}
	}

	// Returns the World among the objects, if there is one
	public static final World findWorld(Object3D aobject3d[]) {
		// Returns the first World in array order, or null when there is none; the array itself
		// must not be null.
		for (int i = 0; i < aobject3d.length; i++) {
			if (aobject3d[i] instanceof World) {
				return (World) aobject3d[i];
			}
		}
		return null;
	}

	// Approximate arctan, in radians
	private static double atanApprox(double value) {
		// flag records a negative input, flag1 an input above 1, and flag2 the extra 30-degree
		// shift.
		boolean flag = false;
		boolean flag1 = false;
		boolean flag2 = false;
		if (value < 0.0D) {
			flag = true;
			value = -value;
		}
		// Uses atan(x) = pi/2 - atan(1/x) for x above 1, which keeps the argument in [0, 1].
		if (value > 1.0D) {
			flag1 = true;
			value = 1.0D / value;
		}
		// Above tan 15 degrees, the tangent subtraction formula gives tan(a - 30 degrees), an
		// angle within 15 degrees of zero. For input 2: 1/2 = 0.5 becomes about -0.0599, whose
		// atan plus 30 degrees is 26.57 degrees; 90 minus that gives 63.43.
		if (value > tan15Deg) {
			flag2 = true;
			value = (value - tan30Deg) / (1.0D + tan30Deg * value);
		}
		double d2 = atanPolynomial(value);
		if (flag2) {
			// add 30 degrees, in radians
			d2 += 0.5235987755982988D;
			value = d2;
		} else {
			value = d2;
		}
		if (flag1) {
			// Undoes the reciprocal step.
			value = 1.5707963267948966D - value;
		}
		// atan is odd, so the sign is restored last.
		if (flag) {
			return -value;
		} else {
			return value;
		}
	}

	// arctan2(y, x) as an angle
	public static final float atan2Degrees(float fY, float fX, boolean flag) {
    // When fX is 0 the result is 90 or 270 directly, and fY 0 gives 90.
    float result = 0.0F;
    if (fX == 0.0F) {
      if (fY < 0.0F) {
        result = 270F;
      } else {
        result = 90F;
      }
    } else {
      // The arctan of the ratio lies in -90..90 and is moved into the right quadrant below.
      float atan = (float) Math.toDegrees(atanApprox(fY / fX));
      if (fX < 0.0F) {
        // For example, fY 1 and fX -1 give atan -45, and 180 - 45 = 135.
        if (fY > 0.0F) {
          atan = 180F - Math.abs(atan);
        } else {
          // For fY 0 or below with fX negative, the ratio is not negative; fY -1 and fX -1 give 45
          // + 180 = 225.
          atan = 180F + atan;
        }
      } else if (fY < 0.0F) {
        // For example, fY -1 and fX 1 give 360 - 45 = 315.
        atan = 360F - Math.abs(atan);
      }
      // normalizeAngle turns an exact 360 into 0.
      result = normalizeAngle(atan);
    }
    // flag converts the final degree value to radians.
    if (flag) {
      result = (float) Math.toRadians(result);
    }
    return result;
  }

	/**
	 * Sums the glyph widths of the upper-cased text. Tight spacing takes 1 per character and adds
	 * 1 back once, so widths 6, 6, 6 give 18 normally and 16 when tight.
	 */
	public static final int getTextWidth(String aString) {
    int lw = 0;
    String s = aString.toUpperCase();
    for (int i = 0; i < s.length(); i++) {
      lw += getCharWidth(s.charAt(i)) - (tightSpacing ? 1 : 0);
    }
    return lw + (tightSpacing ? 1 : 0);
  }

	// Line height
	public static final int getLineHeight() {
		// Fixed at 10, apart from fontHeight; drawTextAligned uses it for bottom and centre
		// alignment.
		return 10;
	}

	public static final int getMaxCharWidth() {
		return fontMaxWidth;
	}

	/**
	 * Anchor 20 is TOP|LEFT, so (x, y) is the top-left corner before drawTextAligned raises the
	 * text 4 pixels.
	 */
	public static final void drawText(Graphics g, String text, int x, int y) {
		drawTextAligned(g, text, x, y, 20);
	}

	// Sets tight letter spacing
	public static final void setTightSpacing(boolean flag) {
		tightSpacing = flag;
	}

	/**
	 * Chooses the start pen from the Graphics anchor bits. LEFT (4) keeps x, RIGHT (8) subtracts
	 * the text width, and anything else centres. TOP (16) keeps y, BOTTOM (32) subtracts 10, and
	 * anything else subtracts 5. The pen is then raised 4 pixels, and x and y are reused as the
	 * loop index.
	 */
	public static final void drawTextAligned(Graphics graphics, String str, int x, int y, int align) {
		int nCurX, nCurY;
		for (nCurX = (align & 4) > 0 ? x
				: (align & 8) > 0 ? x - getTextWidth(str) : x - getTextWidth(str) / 2,
				nCurY = (align & 16) > 0 ? y
						: (align & 32) > 0 ? y - getLineHeight() : y - getLineHeight() / 2,
				nCurY -= 4,
				y = 0,
				x = 0; x < str.length();
				x++) {
			char c;
			// Lower-case ASCII and Latin-1 codes 224-246 and 248-255 are upper-cased; 247 is
			// skipped because it has its own glyph.
			if (((c = str.charAt(x)) >= 'a' && c <= 'z' || c >= 224 && c <= 246
					|| c >= 248 && c <= 255 ) ) {
				c = Character.toUpperCase(c);
			}
			// Despite its name, yShift is the horizontal advance for this character.
			short yShift = getCharWidth(c);
			int glyphIndex;
			// Space and no-break space (160) draw nothing and advance 5 pixels, matching
			// getCharWidth.
			if (c != ' ' && c != 160) {
				graphics.drawImage(fontGlyphs[glyphIndex = charToIndex(c)], nCurX,
						nCurY, 20);
			} else {
				yShift = 5;
			}
			// Tight spacing pulls each following glyph 1 pixel closer.
			nCurX += yShift - (tightSpacing ? 1 : 0);
		}
	}

	/**
	 * Each call reloads "/line.m3g" and returns a duplicate of its first root object tagged with
	 * ID 7000, so each returned mesh is its own node.
	 */
	public static final Mesh createLineMesh(int type) {
    Object3D objects[] = loadModels("/line.m3g");
    Mesh mesh = (Mesh) objects[0].duplicate();
    mesh.setUserID(7000);
    return mesh;
  }

	/**
	 * Returns null when the image cannot be created; otherwise it wraps it as an RGBA (100)
	 * Image2D, which keeps alpha.
	 */
	public static final Image2D loadImage2D(String filename) {
		Image image = null;
		try {
			image = Image.createImage(filename);
		} catch (Exception e) {
			return null;
		}
		Image2D image2d = new Image2D(100, image);
		return image2d;
	}

	/**
	 * Wraps just once, so it holds for inputs in [-360, 720): 370 becomes 10 and -30 becomes 330,
	 * but 800 becomes only 440.
	 */
	public static final float normalizeAngle(float angle) {
		if (angle >= 360F) {
			angle -= 360F;
		} else if (angle < 0.0F) {
			angle = 360F + angle;
		}
		return angle;
	}

	/**
	 * Splits on single spaces and keeps empty words: "a  b" gives "a", "", "b", and an empty
	 * string gives one empty word. There is always one more word than spaces.
	 */
	public static final String[] splitWords(String text) {
    int wordCount = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == ' ') {
        wordCount++;
      }
    }
    String words[] = new String[wordCount + 1];
    int previous = 0, wordIndex = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == ' ') {
        words[wordIndex++] = text.substring(previous, i);
        previous = i + 1;
      }
    }
    words[wordIndex] = text.substring(previous, text.length());
    return words;
  }

	/**
	 * Greedy word wrap measured with the LCDUI font. A word equal to "\n" forces a break, which
	 * happens only when the newline stands between spaces, because splitWords splits on spaces.
	 */
	public static final String[] wrapTextWithFont(String text, int maxWidth) {
		Vector vector = new Vector();
		String words[] = splitWords(text);
		StringBuffer actualString = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("\n")) {
				vector.addElement(actualString.toString());
				actualString = new StringBuffer();
			} else if (getFont().stringWidth(new StringBuffer().append(actualString.toString()).append(" ").toString()) + getFont().stringWidth(words[i]) > maxWidth) {
				vector.addElement(actualString.toString());
				actualString = new StringBuffer(words[i]);
			} else {
				if (actualString.length() != 0) {
					actualString.append(" ");
				}
				actualString.append(words[i]);
			}
			// The last word closes the final line; splitWords always returns at least one word.
			if (i == words.length - 1) {
				vector.addElement(actualString.toString());
			}
		}
		String lines[] = new String[vector.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) vector.elementAt(i);
		}
		Runtime.getRuntime().gc();
		return lines;
	}

	// Wraps lines that are too wide, by the bitmap font's widths
	public static final String[] wrapText(String text, int maxWidth) {
		Vector vector = new Vector();
		String words[] = splitWords(text);
		StringBuffer actualString = new StringBuffer();
		for (int i = 0; i < words.length; i++) {
			if (words[i].equals("\n")) {
				vector.addElement(actualString.toString());
				actualString = new StringBuffer();
			} else if (getTextWidth(new StringBuffer().append(actualString.toString()).append(" ").toString()) + getTextWidth(words[i]) > maxWidth) {
				vector.addElement(actualString.toString());
				actualString = new StringBuffer(words[i]);
			} else {
				if (actualString.length() != 0) {
					actualString.append(" ");
				}
				actualString.append(words[i]);
			}
			if (i == words.length - 1) {
				vector.addElement(actualString.toString());
			}
		}
		String lines[] = new String[vector.size()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = (String) vector.elementAt(i);
		}
		Runtime.getRuntime().gc();
		return lines;
	}

	/**
	 * Width in pixels from consecutive font offsets, with space and 160 fixed at 5. Unmapped
	 * characters get glyph 0's width, because charToIndex returns 0 for them.
	 */
	public static final short getCharWidth(char c) {
		int index;
		short j = 0;
		if ((c == ' ') || (c == 160)) {
			j = 5;
		} else {
			index = charToIndex(c);
			j = (short) (fontPositions[index + 1] - fontPositions[index]);
		}
		return j;
	}

	// Glyph index to character, the inverse of charToIndex
	public static final char indexToChar(int index) {
		// Ranges map back as 0-63 to 33-96, 64-67 to 123-126, 68-79 to 161-172, 80-129 to 174-223
		// and 130 to 247; any other index gives 33.
		if (index >= 0 && index <= 63) {
			index += 33;
		} else if (index >= 64 && index <= 67 ) {
			index = ((index - 64) + 123);
		}else if (index >= 68 && index <= 79 ) {
			index = ((index - 68) + 161);
		} else if (index >= 80 && index <= 129 ) {
			index = ((index - 80 + 174));
		} else if (index == 130 ) {
			index = 247;
		} else {
			index = 33;
		}
		return (char) index;
	}

	// Number of glyphs
	public static final int getGlyphCount() {
		// Two less than the length of the offset table.
		return fontPositions.length - 2;
	}

	// Character to glyph index
	public static final int charToIndex(char ch) {
    // Packs printable ranges into consecutive indices: 33-96 to 0-63, 123-126 to 64-67, 161-172 to
    // 68-79, 174-223 to 80-129 and 247 to 130. Lower-case ASCII and all other codes map to 0, so
    // callers upper-case first; for example, 'A' (65) gives 32 and 200 gives 106.
    int chI = ch;
    if (chI >= 33 && chI <= 96) {
      chI -= 33;
    } else if (chI >= 123 && chI <= 126) {
      chI = chI - 33 - 26;
    } else if (chI >= 161 && chI <= 172) {
      chI = chI - 33 - 60;
    } else if (chI >= 174 && chI <= 223) {
      chI = chI - 33 - 61;
    } else if (chI == 247) {
      chI = chI - 33 - 84;
    } else {
      chI = 0;
    }
    return chI;
  }

	/**
	 * Rational function in value squared, evaluated only on the small arguments that atanApprox
	 * passes in.
	 */
	private static final double atanPolynomial(double value) {
		double x2 = value * value;
		return (value * (48.70107004404898D + x2 * (49.532626377225434D + 9.40604244231624D * x2)))
				/ (48.70107004404996D + x2
						* (65.76631639089562D + x2 * (21.587934067020264D + x2)));
	}

	// Reads the font offsets and cuts out the glyph images
	private static Image[] loadFontGlyphs() {
		// Runs during static initialization, before any text can be measured or drawn.
		Image image = null;
		fontMaxWidth = -1;
		String as0[];
		int i;
		// Each line of fontpositions.txt is an x offset into font.png, and n+1 offsets give n
		// glyph images.
		as0 = readAllLines("/fontpositions.txt");
		fontPositions = new short[as0.length];
		for (i = 0; i < fontPositions.length; i++) {
			fontPositions[i] = (short) Integer.parseInt(as0[i]);
		}
		Image aimage[] = new Image[fontPositions.length - 1];
		image = loadImage("/font.png");
		fontHeight = (byte) image.getHeight();
		int k;
		for (k = 0; k < aimage.length; k++) {
			int l;
			// Tracks the widest slice for getMaxCharWidth.
			if ((l = fontPositions[k + 1] - fontPositions[k]) > fontMaxWidth) {
				fontMaxWidth = l;
			}
			int ai[] = new int[fontHeight * l];
			// Copies the slice starting at x = fontPositions[k], over the full height of font.png,
			// into its own image with alpha.
			image.getRGB(ai, 0, l, fontPositions[k], 0, l, fontHeight);
			aimage[k] = Image.createRGBImage(ai, l, fontHeight, true);
		}
		return aimage;
	}

	// Loads the three car model groups
	private static Group[] loadPlayerGroups() {
    // Index 2 is loaded with flag true and skips resetGroupAppearance; indices 0 and 1 get REPLACE
    // compositing and white lights.
    Group agroup[] = new Group[3];
    for (int i = 0; i < agroup.length; i++) {
      agroup[i] = loadCarGroup(i, ((i == 2) ? true : false));
    }
    return agroup;
  }

	// Size of each car model's mesh with user ID 3000
	private static float[][] computeMeshSizes() {
    // A car without a mesh of ID 3000 keeps the size 0, 0, 0, which gives its shadow a zero scale
    // in addShadow.
    float[][] fS = new float[playerGroups.length][3];
    for (int i = 0; i < fS.length; i++) {
      Mesh mesh = (Mesh) playerGroups[i].find(3000);
      if (mesh != null) {
        computeBounds(mesh, fS[i]);
      }
    }
    Runtime.getRuntime().gc();
    return fS;
  }

	/**
	 * Writes the X, Y and Z extents of the mesh's positions into output, after applying the vertex
	 * buffer's scale and bias.
	 */
	public static final void computeBounds(Mesh mesh, float output[]) {
    float x0 = 0.0F, y0 = 0.0F, z0 = 0.0F;
    // Both maximums and minimums start at 0, so the origin always lies inside the measured box; X
    // values from 1 to 3 give 3 - 0 = 3, not 2.
    output[1] = 0F;
    output[2] = 0F;
    output[0] = 0F;
    float scale[] = new float[4];
    VertexBuffer vbuffer;
    int vertexCount;
    VertexArray vTemp;
    // getPositions puts the scale in scale[0] and the bias in scale[1..3].
    vTemp = (vbuffer = mesh.getVertexBuffer()).getPositions(scale);
    float vertices[] = new float[4 * (vertexCount = vbuffer.getVertexCount())];
    Transform t = new Transform();
    // Translate then scale gives M = T*S, so a vertex v becomes bias + scale * v, as M3G decodes
    // positions.
    t.postTranslate(scale[1], scale[2], scale[3]);
    t.postScale(scale[0], scale[0], scale[0]);
    // The call adds w = 1 to each vertex, giving 4 floats per vertex.
    t.transform(vTemp, vertices, true);
    for (int j = 0; j < vertices.length; j += 4) {
      if (vertices[j] < x0) {
        x0 = vertices[j];
      } else if (vertices[j] > output[0]) {
        output[0] = vertices[j];
      }
      if (vertices[j + 1] < y0) {
        y0 = vertices[j + 1];
      } else if (vertices[j + 1] > output[1]) {
        output[1] = vertices[j + 1];
      }
      if (vertices[j + 2] < z0) {
        z0 = vertices[j + 2];
      } else if (vertices[j + 2] > output[2]) {
        output[2] = vertices[j + 2];
      }
    }
    output[0] = output[0] - x0;
    output[1] = output[1] - y0;
    output[2] = output[2] - z0;
    Runtime.getRuntime().gc();
  }

	// Shifts the tint by the difference in mean brightness of source and destination
	private static int blendColor(int srcColor, int destColor, int tintColor) {
    // With srcColor -1, avg is how far destColor is below white on average, and the tint is
    // darkened by that much in each channel. For dest 0x808080, avg is 127, so tint 0xFF3344
    // becomes 0x800000.
    int srcR = (srcColor & 0xFF0000) >> 16;
    int srcG = (srcColor & 0xFF00) >> 8;
    int srcB = srcColor & 0xFF;
    int destR = (destColor & 0xFF0000) >> 16;
    int destG = (destColor & 0xFF00) >> 8;
    int destB = destColor & 0xFF;
    int avg = (srcR - destR + (srcG - destG) + (srcB - destB)) / 3;
    int tintR = clampColor(((tintColor & 0xFF0000) >> 16) - avg);
    int tintG = clampColor(((tintColor & 0xFF00) >> 8) - avg);
    int tintB = clampColor((tintColor & 0xFF) - avg);
    // Alpha comes from the tint, not the pixel. Adding the parts gives the same result as OR
    // because each part occupies its own bits.
    return (tintColor & 0xFF000000) + (tintR << 16) + (tintG << 8) + tintB;
  }

	/**
	 * Keeps a channel within 0-255.
	 */
	private static int clampColor(int colorValue) {
    if (colorValue < 0) {
      colorValue = 0;
    } else if (colorValue > 255) {
      colorValue = 255;
    }
    return colorValue;
  }

	// Tints the texture pixels, skipping the lower right area and pixels in a red range
	private static void tintPixels(int pixels[], int tintColor, int imgWidth, int imgHeight) {
    // The row is j / width and the column is j % width. Pixels in rows past 108 that are also in
    // columns past 105 are left as they are.
    for (int j = 0; j < pixels.length; j++) {
      int y = j / imgWidth;
      if (y <= 108 || j % imgWidth <= 105) {
        int r = (pixels[j] & 0xFF0000) >> 16;
        int g = (pixels[j] & 0xFF00) >> 8;
        int b = pixels[j] & 0xFF;
        // Pixels with red strictly between 160 and 240, green between 0 and 80, and blue between 0
        // and 64 are kept; all others are tinted.
        if (r <= 160 || r >= 240 || g <= 0 || g >= 80 || b <= 0 || b >= 64 ) {
          pixels[j] = blendColor(-1, pixels[j], tintColor);
        }
      }
    }
  }

	// Font size name to Font size constant
	private static int sizeFromName(String name) {
    // Returns the LCDUI Font constants SIZE_SMALL (8), SIZE_MEDIUM (0) and SIZE_LARGE (16); -1
    // marks an unknown name.
    if (name.equals("SIZE_SMALL")) {
      return 8;
    } else if (name.equals("SIZE_MEDIUM")) {
      return 0;
    } else if (name.equals("SIZE_LARGE")) {
      return 16;
    } else {
      return -1;
    }
  }

	// Creates the font from properties.txt and reads the text height
	private static Font loadFont() {
    // Defaults to small; Font_Size overrides the size only when it names a known one.
    String s = null;
    int size = 8;
    String[] fpS;
    if ((s = GameMidlet.findProperty(fpS = readAllLines("/properties.txt"), "Font_Size")) != null && sizeFromName(s) != -1) {
      size = sizeFromName(s);
    }
    // Face 0 and style 0 are FACE_SYSTEM and STYLE_PLAIN.
    Font font = Font.getFont(0, 0, size);
    // Font_Height overrides the text height; a missing or non-numeric value falls back to the
    // font's own height.
    s = GameMidlet.findProperty(fpS, "Font_Height");
    try {
      textHeight = Integer.parseInt(s);
    } catch (Exception exception) {
      textHeight = font.getHeight();
    }
    s = GameMidlet.findProperty(fpS, "Font_Char_Width");
    try {
      Integer.parseInt(s);
    } catch (Exception exception) {
    }
    return font;
  }
}
