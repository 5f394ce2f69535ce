// Stand-in for the passport library's result (vendor code): the holder's data from DG1 and the face from DG2.
package com.vallerex.talvadex;

import android.graphics.Bitmap;

public class TalvaDex {
    public String nameOfHolder = "";
    public String primaryIdentifier = "";
    public String secondaryIdentifier = "";
    public String gender = "";
    public String dateOfBirth = "";
    public String nationality = "";
    public String dateOfExpiry = "";
    public String documentNumber = "";
    public Bitmap headBitmap;
    public String mrz = "";
    public String personNumber = "";
    public String idNumber = "";
    public byte[] image;
}
