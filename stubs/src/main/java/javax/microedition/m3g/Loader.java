// M3G stand-in (JSR 184): reads the game's placeholder models, a line-based text form, not the
// M3G file format. The first line names the root ("world", "group" or "mesh ID W H D"); each
// further line adds a child to it: "camera ID", "light ID" or "mesh ID W H D [X Y Z]", a box of
// that size centred on (X, Y, Z).
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

public class Loader {
    /**
     * Reads a line-based text form instead of M3G or PNG data, and always returns one root,
     * whereas M3G returns every root-level object in the file.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = MIDletBridge.getResourceAsStream(Loader.class, name);
        if (in == null)
            throw new IOException("no resource " + name);
        StringBuffer text = new StringBuffer();
        try {
            for (int c = in.read(); c != -1; c = in.read())
                text.append((char) c);
        } finally {
            in.close();
        }
        Vector lines = new Vector();
        int start = 0;
        String s = text.toString();
        for (int i = 0; i <= s.length(); i++)
            if (i == s.length() || s.charAt(i) == '\n') {
                String line = s.substring(start, i).trim();
                if (line.length() > 0 && !line.startsWith("#"))
                    lines.addElement(line);
                start = i + 1;
            }
        if (lines.isEmpty())
            throw new IOException("empty model " + name);
        Object3D root = parse((String) lines.elementAt(0));
        for (int i = 1; i < lines.size(); i++) {
            Object3D child = parse((String) lines.elementAt(i));
            ((Group) root).addChild((Node) child);
            if (root instanceof World && child instanceof Camera)
                ((World) root).setActiveCamera((Camera) child);
        }
        return new Object3D[] { root };
    }

    private static Object3D parse(String line) throws IOException {
        String[] f = split(line);
        Object3D o;
        if (f[0].equals("world"))
            o = new World();
        else if (f[0].equals("group"))
            o = new Group();
        else if (f[0].equals("camera")) {
            Camera c = new Camera();
            c.setPerspective(60F, 1F, 1F, 1000F);
            o = c;
        } else if (f[0].equals("light"))
            o = new Light();
        else if (f[0].equals("mesh"))
            o = box(num(f, 2), num(f, 3), num(f, 4), num(f, 5), num(f, 6), num(f, 7));
        else
            throw new IOException("bad model line: " + line);
        o.setUserID((int) num(f, 1));
        return o;
    }

    private static Mesh box(float w, float h, float d, float x, float y, float z) {
        short[] v = new short[24];
        for (int i = 0; i < 8; i++) {
            v[i * 3] = (short) ((i & 1) == 0 ? -w * 50 : w * 50);
            v[i * 3 + 1] = (short) ((i & 2) == 0 ? -h * 50 : h * 50);
            v[i * 3 + 2] = (short) ((i & 4) == 0 ? -d * 50 : d * 50);
        }
        VertexArray va = new VertexArray(8, 3, 2);
        va.set(0, 8, v);
        VertexBuffer vb = new VertexBuffer();
        vb.setPositions(va, 0.01F, new float[] { x, y, z });
        Mesh m = new Mesh(vb, new Appearance());
        m.getAppearance(0).setCompositingMode(new CompositingMode());
        return m;
    }

    private static float num(String[] f, int i) {
        return i < f.length ? Float.parseFloat(f[i]) : 0F;
    }

    private static String[] split(String line) {
        Vector v = new Vector();
        int start = -1;
        for (int i = 0; i <= line.length(); i++) {
            boolean space = i == line.length() || line.charAt(i) <= ' ';
            if (!space && start < 0)
                start = i;
            else if (space && start >= 0) {
                v.addElement(line.substring(start, i));
                start = -1;
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
