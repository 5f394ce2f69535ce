// Stand-in for the passport library com.vallerex.talvadex.TalvaDexUtil (vendor code): reads an ICAO 9303 passport
// chip with jmrtd over the card service given: selects the applet, does basic access control with the document
// number, birth and expiry dates, reads DG1 (the MRZ) and, when asked, DG2 (the face). Access by CAN (PACE) is not
// done here.
package com.vallerex.talvadex;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.vallerex.talvadex.interfaces.LogCatCallback;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardService;

import org.jmrtd.BACKey;
import org.jmrtd.PassportService;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;

import java.io.DataInputStream;

public final class TalvaDexUtil {

    public static LogCatCallback logCallback;

    private TalvaDexUtil() {
    }

    public static void setLogCallback(LogCatCallback callback) {
        logCallback = callback;
    }

    /** Reads on a thread of its own; maxBlockSize is the longest READ BINARY. The callback gets the result. */
    public static void startReadTask(Context context, CardService service, String documentNumber, String dateOfBirth,
                                     String dateOfExpiry, boolean photo, int maxBlockSize, String can,
                                     TalvaDexCallback callback) {
        new Thread(() -> {
            TalvaDex passport = null;
            try {
                PassportService chip = new PassportService(service, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                        maxBlockSize, false, true);
                chip.open();
                chip.sendSelectApplet(false);
                chip.doBAC(new BACKey(documentNumber, dateOfBirth, dateOfExpiry));
                log("BAC ok");
                MRZInfo mrz = new DG1File(chip.getInputStream(PassportService.EF_DG1)).getMRZInfo();
                passport = new TalvaDex();
                passport.primaryIdentifier = mrz.getPrimaryIdentifier();
                passport.secondaryIdentifier = mrz.getSecondaryIdentifier().replace('<', ' ').trim();
                passport.nameOfHolder = passport.primaryIdentifier + " " + passport.secondaryIdentifier;
                passport.gender = mrz.getGender() == Gender.MALE ? "M" : mrz.getGender() == Gender.FEMALE ? "F" : "X";
                passport.dateOfBirth = mrz.getDateOfBirth();
                passport.dateOfExpiry = mrz.getDateOfExpiry();
                passport.nationality = mrz.getNationality();
                passport.documentNumber = mrz.getDocumentNumber();
                passport.personNumber = mrz.getPersonalNumber();
                passport.mrz = mrz.toString().trim();
                log("DG1 read");
                if (photo) {
                    DG2File dg2 = new DG2File(chip.getInputStream(PassportService.EF_DG2));
                    FaceImageInfo face = dg2.getFaceInfos().get(0).getFaceImageInfos().get(0);
                    byte[] image = new byte[face.getImageLength()];
                    new DataInputStream(face.getImageInputStream()).readFully(image);
                    passport.image = image;
                    passport.headBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    log("DG2 read");
                }
            } catch (Exception e) {
                log("read failed: " + e);
                passport = null;
            }
            callback.result(passport);
        }, "talvadex-read").start();
    }

    private static void log(String msg) {
        LogCatCallback l = logCallback;
        if (l != null) l.logCat("TalvaDex", msg);
    }
}
