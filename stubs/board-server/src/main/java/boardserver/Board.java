// Stand-in for the board server (the PC side), written for this project's tests and trials.
package boardserver;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * The board's pages. Each page is a white background and a transparent stroke layer of
 * {@link #WIDTH} x {@link #HEIGHT} pixels; the clients' point coordinates are pixels of these
 * images. A surface is {@link #SHARED} (the board everyone sees) or a user id: that user's own
 * stroke layers in individual mode, each copied from the shared layer when first used.
 * Not thread-safe: BoardServer calls it under its own lock.
 */
final class Board {

    static final int WIDTH = 800;
    static final int HEIGHT = 1131;
    /** Surface id of the shared board; user ids start at 1. */
    static final int SHARED = 0;

    static final int PEN = 1, HIGHLIGHTER = 2, ERASER = 3;

    static final class Page {
        final BufferedImage background = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        final BufferedImage strokes = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        final Map<Integer, BufferedImage> own = new HashMap<>();

        Page() {
            Graphics2D g = background.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.dispose();
        }
    }

    /** A stroke between its down and up point; shown on top of its layer until it is drawn on it. */
    private static final class Stroke {
        final BufferedImage layer;
        final int tool;
        final int argb;
        final float width;
        final Path2D.Float path = new Path2D.Float();
        float lastX, lastY;

        Stroke(BufferedImage layer, int tool, int argb, float width, float x, float y) {
            this.layer = layer;
            this.tool = tool;
            this.argb = argb;
            this.width = width;
            path.moveTo(x, y);
            path.lineTo(x, y);   // a tap alone leaves a round dot
            lastX = x;
            lastY = y;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private int current;
    private final Map<Integer, Stroke> pending = new HashMap<>();   // user id -> stroke in progress

    Board() {
        pages.add(new Page());
    }

    int currentIndex() {
        return current;
    }

    int pageCount() {
        return pages.size();
    }

    boolean previous() {
        if (current == 0) return false;
        current--;
        return true;
    }

    boolean next() {
        if (current == pages.size() - 1) return false;
        current++;
        return true;
    }

    /** Adds a blank page after the current one and makes it current. */
    void addPage() {
        pages.add(current + 1, new Page());
        current++;
    }

    /** Removes the current page; the last page left is replaced by a blank one. */
    void deletePage() {
        pages.remove(current);
        if (pages.isEmpty()) pages.add(new Page());
        if (current == pages.size()) current--;
    }

    /** Blanks the current page's stroke layer of that surface. Strokes in progress go on from their last point. */
    void clear(int surface) {
        BufferedImage layer = layer(pages.get(current), surface);
        Graphics2D g = layer.createGraphics();
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.dispose();
        for (Map.Entry<Integer, Stroke> e : pending.entrySet()) {
            Stroke s = e.getValue();
            if (s.layer == layer) e.setValue(new Stroke(layer, s.tool, s.argb, s.width, s.lastX, s.lastY));
        }
    }

    /**
     * One point of a user's stroke on the current page of a surface. action: 1 down, 2 move, 3 up.
     * widthRef is in units of an 800-px-wide page, as on the wire.
     */
    void point(int uid, int surface, int tool, int argb, float widthRef, int x, int y, int action) {
        Stroke s = pending.get(uid);
        if (action == 1 || s == null) {
            if (s != null) paint(s, s.layer);
            float width = Math.max(1f, widthRef * WIDTH / 800f);
            s = new Stroke(layer(pages.get(current), surface), tool, argb, width, x, y);
            pending.put(uid, s);
        } else {
            s.path.lineTo(x, y);
            s.lastX = x;
            s.lastY = y;
        }
        if (action == 3) {
            paint(s, s.layer);
            pending.remove(uid);
        }
    }

    /** A user left: its stroke in progress is drawn and its own layers are dropped. */
    void dropUser(int uid) {
        Stroke s = pending.remove(uid);
        if (s != null) paint(s, s.layer);
        for (Page p : pages) p.own.remove(uid);
    }

    /** Individual mode ended: every user's own layers are dropped. */
    void dropOwnLayers() {
        for (Iterator<Stroke> it = pending.values().iterator(); it.hasNext();) {
            Stroke s = it.next();
            boolean shared = false;
            for (Page p : pages) shared |= s.layer == p.strokes;
            if (!shared) it.remove();
        }
        for (Page p : pages) p.own.clear();
    }

    /** The current page's background as PNG. */
    byte[] backgroundPng() {
        return png(pages.get(current).background);
    }

    /** The current page's stroke layer of that surface, with the strokes in progress on it, as PNG. */
    byte[] strokesPng(int surface) {
        return png(withPending(layer(pages.get(current), surface)));
    }

    /** Writes every page (background and shared strokes) as one A4 page of a PDF file. */
    void writePdf(Path file) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (Page p : pages) {
                BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.drawImage(p.background, 0, 0, null);
                g.drawImage(withPending(p.strokes), 0, 0, null);
                g.dispose();
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                PDImageXObject image = LosslessFactory.createFromImage(doc, img);
                PDRectangle box = page.getMediaBox();
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.drawImage(image, 0, 0, box.getWidth(), box.getHeight());
                }
            }
            doc.save(file.toFile());
        }
    }

    private static BufferedImage layer(Page p, int surface) {
        if (surface == SHARED) return p.strokes;
        return p.own.computeIfAbsent(surface, k -> copy(p.strokes));
    }

    private BufferedImage withPending(BufferedImage layer) {
        BufferedImage out = null;
        for (Stroke s : pending.values()) {
            if (s.layer != layer) continue;
            if (out == null) out = copy(layer);
            paint(s, out);
        }
        return out == null ? layer : out;
    }

    private static void paint(Stroke s, BufferedImage target) {
        Graphics2D g = target.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setStroke(new BasicStroke(s.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (s.tool == ERASER) {
            g.setComposite(AlphaComposite.Clear);
        } else {
            g.setColor(new Color(s.argb, true));   // one draw call: a highlighter's overlaps do not darken
        }
        g.draw(s.path);
        g.dispose();
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
