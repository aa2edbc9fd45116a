package cn.lanvevia.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

/**
 * Part of the stand-in for the app's server: the video upload, in place of UpYun's form API.
 * Route:
 * <ul>
 * <li>/upyun (comm UploadUtils, for UpYunUploadService and ReleaseTrendVideoFragment): multipart
 * "policy" (Base64 JSON with "save-key", e.g. "/org/13800000000/1700000000000.mp4", and
 * "expiration") and "file" -> UpYun's answer {"code":200,"message":"ok","url","time","sign"} plus
 * "thumb", as UpYunResp reads it. The file is stored and served by this server; url and thumb (a
 * grey picture made here, there being no frame to take) are absolute URLs of it, kept in the
 * store's "upyun_files" {url, thumb}. sign is the MD5
 * of "code&amp;message&amp;url&amp;time" (no form secret here). Without a file: code 400.</li>
 * </ul>
 */
public final class UploadEndpoints implements Endpoints {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.route("/upyun", this::upload);
    }

    private Reply upload(Req req) throws Exception {
        List<Req.Upload> files = req.uploads("file");
        if (files.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 400);
            error.addProperty("message", "file is required");
            return Reply.json(error);
        }
        Req.Upload file = files.get(0);
        String name = file.filename;
        String policy = req.param("policy");
        // Unlike UpYun, which rejects an expired or unsigned policy and fills placeholders such as
        // {year} in save-key, this stub checks neither expiration nor signature and uses save-key
        // as it stands.
        if (policy != null) {
            JsonObject p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (p.has("save-key")) {
                // "/org/138.../123.mp4" is kept as "org_138..._123.mp4"
                name = p.get("save-key").getAsString().replaceFirst("^/", "");
                StandInServer.log("  save-key " + p.get("save-key").getAsString());
            }
        }
        String url = server.url(server.saveFile(name, file.data));
        String thumb = server.url(server.saveFile("thumb.png", thumbnail()));
        // kept for URL_SNS_TRENDS_ADD (ArtEndpoints), which is told the url only
        JsonObject stored = new JsonObject();
        stored.addProperty("url", url);
        stored.addProperty("thumb", thumb);
        server.store().list("upyun_files").add(stored);
        long time = System.currentTimeMillis() / 1000;

        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("message", "ok");
        answer.addProperty("url", url);
        answer.addProperty("time", time);
        answer.addProperty("sign", md5("200&ok&" + url + "&" + time));
        answer.addProperty("thumb", thumb);
        return Reply.json(answer);
    }

    /** A 160x90 grey picture standing for the video's first frame. */
    private static byte[] thumbnail() throws IOException {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x55, 0x55, 0x55));
        g.fillRect(0, 0, 160, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
