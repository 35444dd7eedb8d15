/*
 * Stand-in for TMDB's image host (image.tmdb.org/t/p/<size><file path>): serves a small JPEG for each image path
 * that the TMDB data file names (poster, backdrop, profile, still, logo and file paths) and 404 for any other.
 * Points the setting tmdb.image.url at itself.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class TmdbImages {

    private static final Pattern PATH = Pattern.compile("\"\\w*_path\"\\s*:\\s*\"(/[^\"]+)\"");

    private TmdbImages() {
    }

    static void install(StubServer s) throws IOException {
        Set<String> known = new HashSet<>();
        Matcher m = PATH.matcher(StubServer.text("tmdb.json"));
        while (m.find()) known.add(m.group(1));
        s.handle("/t/p/", ex -> {
            // /t/p/w500/abc.jpg -> size "w500", file "/abc.jpg"
            String rest = ex.getRequestURI().getPath().substring("/t/p/".length());
            int slash = rest.indexOf('/');
            String file = slash < 0 ? "" : rest.substring(slash);
            if (!known.contains(file)) {
                StubServer.reply(ex, 404, "text/plain", "no such image");
                return;
            }
            StubServer.reply(ex, 200, "image/jpeg", jpeg(file.hashCode()));
        });
        s.point("tmdb.image.url", "/t/p/");
    }

    private static byte[] jpeg(int seed) throws IOException {
        BufferedImage image = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(seed & 0xFFFFFF).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
