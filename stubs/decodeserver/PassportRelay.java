// Part of the decoding-server stand-in: its passport relay. On startTalvadex the server reads the passport chip
// through the reader's connection: each APDU goes out as {type:sendApdu, uid, data} and comes back as
// {type:apduResponse, uid, data}. jmrtd does the access control over them (BAC with the document number, date of
// birth and date of expiry, or PACE with the CAN) and reads DG1 and, when the reader asks for the photo, DG2. The
// answer is resultOk with the passport (TalvaDexData JSON) in msg, or resultFail with what went wrong. On
// startTalvadexDG the reader's board has read the data groups itself, and the passport is decoded from them.
package decodeserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.BACKey;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class PassportRelay extends CardService {

    private final Gson gson = new Gson();
    private final BufferedReader in;
    private final PrintWriter out;

    PassportRelay(BufferedReader in, PrintWriter out) {
        this.in = in;
        this.out = out;
    }

    /** startTalvadex: the whole read; the lines it returns end it. */
    String read(JsonObject req) {
        PassportService chip = new PassportService(this, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
        String can = text(req, "canNumberStr");
        try {
            if (can.isEmpty()) {
                chip.sendSelectApplet(false);
                chip.doBAC(new BACKey(text(req, "documentNumberStr"), text(req, "dateOfBirthStr"),
                        text(req, "dateOfExpiryStr")));
            } else {
                PACEInfo pace = null;
                for (SecurityInfo info : new CardAccessFile(chip.getInputStream(PassportService.EF_CARD_ACCESS))
                        .getSecurityInfos()) {
                    if (info instanceof PACEInfo) pace = (PACEInfo) info;
                }
                if (pace == null) return result("resultFail", "01", "证件不支持CAN读取");
                chip.doPACE(PACEKeySpec.createCANKey(can), pace.getObjectIdentifier(),
                        PACEInfo.toParameterSpec(pace.getParameterId()), null);
                chip.sendSelectApplet(true);
            }
            DG2File dg2 = req.has("isPassportPhoto") && req.get("isPassportPhoto").getAsBoolean()
                    ? new DG2File(chip.getInputStream(PassportService.EF_DG2)) : null;
            return result("resultOk", "00", passport(new DG1File(chip.getInputStream(PassportService.EF_DG1)), dg2));
        } catch (Exception e) {
            // 63 00: the chip refused the key
            boolean refused = e instanceof CardServiceException && ((CardServiceException) e).getSW() == 0x6300;
            return result("resultFail", "01", !refused ? "读取芯片失败：" + e.getMessage()
                    : can.isEmpty() ? "证件号码、出生日期或有效期错误" : "CAN错误");
        }
    }

    /** startTalvadexDG: the passport from the data groups the reader sent (dg1, dg2 when not empty; dg11 unused). */
    String dataGroups(JsonObject req) {
        try {
            byte[] dg2 = gson.fromJson(req.get("dg2"), byte[].class);
            return result("resultOk", "00", passport(new DG1File(new ByteArrayInputStream(gson.fromJson(req.get("dg1"),
                    byte[].class))), dg2.length == 0 ? null : new DG2File(new ByteArrayInputStream(dg2))));
        } catch (Exception e) {
            return result("resultFail", "01", "数据组解析失败：" + e.getMessage());
        }
    }

    /** The passport as TalvaDexData JSON: the MRZ's fields and, with DG2, the first face image. */
    String passport(DG1File dg1, DG2File dg2) throws IOException {
        MRZInfo mrz = dg1.getMRZInfo();
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("nameOfHolder", (mrz.getPrimaryIdentifier() + " " + mrz.getSecondaryIdentifier()).trim());
        p.put("primaryIdentifier", mrz.getPrimaryIdentifier());
        p.put("secondaryIdentifier", mrz.getSecondaryIdentifier());
        p.put("gender", mrz.getGender().toString());
        p.put("dateOfBirth", mrz.getDateOfBirth());
        p.put("nationality", mrz.getNationality());
        p.put("dateOfExpiry", mrz.getDateOfExpiry());
        p.put("documentNumber", mrz.getDocumentNumber());
        p.put("mrz", mrz.toString().trim());
        if (dg2 != null && !dg2.getFaceInfos().isEmpty()) {
            FaceImageInfo face = dg2.getFaceInfos().get(0).getFaceImageInfos().get(0);
            byte[] image = new byte[face.getImageLength()];
            new DataInputStream(face.getImageInputStream()).readFully(image);
            p.put("image", image);
        }
        return gson.toJson(p);
    }

    private String result(String type, String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type);
        m.put("code", code);
        m.put("msg", msg);
        return gson.toJson(m);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** One APDU through the reader: sendApdu out, then the apduResponse with the same uid. */
    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        String uid = UUID.randomUUID().toString();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "sendApdu");
        m.put("uid", uid);
        m.put("data", command.getBytes());
        out.println(gson.toJson(m));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JsonObject answer = JsonParser.parseString(line).getAsJsonObject();
                if (text(answer, "type").equals("apduResponse") && text(answer, "uid").equals(uid)) {
                    return new ResponseAPDU(gson.fromJson(answer.get("data"), byte[].class));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new CardServiceException("读卡器通信异常：" + e.getMessage());
        }
        throw new CardServiceException("读卡器已断开");
    }

    @Override
    public void open() {
    }

    @Override
    public boolean isOpen() {
        return true;
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return false;
    }
}
