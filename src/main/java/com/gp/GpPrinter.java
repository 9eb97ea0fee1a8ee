/*
 * Builds raw printer command bytes from JSON print jobs: receipts through EscCommand, and labels
 * through TscCommand. sendEsc and sendReceipt read page settings and content, then add printer
 * setup, an optional centred header image, text, barcodes, QR codes, line feeds and a cut.
 * sendLabel, sendQRcode and sendExpress place label fields in the key order set by stringCompare;
 * sendExpress can hand an image job to sendLabel. Images go through resizeImage and decodeBitmap,
 * or through getBitmapCommand: each pixel becomes one dark or light bit, and the bits are packed
 * into bytes. Each builder creates its own command object, so calls share only the two static
 * lookup tables.
 */
package com.gp;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;
import org.apache.cordova.CordovaInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpPrinter {
    /**
     * Hex digits in ascending order, so a digit's index is its nibble value.
     * myBinaryStrToHexString reads it by index and charToByte searches it by character.
     */
    private static String hexStr =  "0123456789ABCDEF";
    /**
     * Four-bit patterns in numeric order, so a pattern's index equals its value and hexStr holds
     * the matching digit at the same index; for example "1010" sits at index 10 and maps to 'A'.
     */
    private static String[] binaryArray =
            {"0000","0001","0010","0011",
                    "0100","0101","0110","0111",
                    "1000","1001","1010","1011",
                    "1100","1101","1110","1111"};


    /**
     * Expects a JSON array whose first element holds the job settings (printTpl, pageSize,
     * imageBase64, printerBrand) and whose elements each carry a "type". Any exception while
     * building makes the method return null, so callers must check for null.
     */
    public static  byte[] sendEsc(String data,int printtimes,CordovaInterface cordova) {
        try{
            EscCommand esc = new EscCommand();

            JSONArray array = new JSONArray(data);
            JSONObject json0 = (JSONObject) array.get(0);
            String printTpl = "";
            if(json0.has("printTpl")){
                printTpl = json0.getString("printTpl");
            }
            // Only the exact template "ep-basic" takes the first flow. That flow skips printer
            // initialization and the header image, and it ends without line feeds, a cut or a cash
            // drawer command.
            Boolean isEp = printTpl.equals("ep-basic");

            if(isEp){
                // pageSize is read only in the ep-basic flow. The values "all" and "trisection",
                // and any other value, each add their own pair of commands; if the key is absent,
                // nothing is added.
                if (json0.has("pageSize")){
                    String pageSize = json0.getString("pageSize");
                    if (pageSize.equals("all")){
                        esc.addToCommand(new byte[]{});
                        esc.addToCommand(new byte[]{});
                    }else if (pageSize.equals("trisection")){
                        esc.addToCommand(new byte[]{});
                        esc.addToCommand(new byte[]{});
                    }else{
                        esc.addToCommand(new byte[]{});
                        esc.addToCommand(new byte[]{});
                    }
                }
            }else{
                // Initializing first resets the printer, so formatting left by an earlier job does
                // not carry into this one.
                esc.addInitializePrinter();

                 if(json0.has("imageBase64")){
                     String imageBase64 = json0.getString("imageBase64");
                     // The length check skips a one-character value as well as an empty one.
                     if (imageBase64 != null && !imageBase64.isEmpty() && imageBase64.length()>1) {
                         esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);

                         // Drops everything up to and including the first comma, which strips a
                         // data-URL prefix such as "data:image/png;base64,". With no comma,
                         // indexOf gives -1 and substring(0) keeps the whole string.
                         byte[] input = Base64.decode(imageBase64.substring(imageBase64.indexOf(",")+1), Base64.DEFAULT);
                         Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length);
                         int width = bitmap.getWidth();
                         int height = bitmap.getHeight();
                         // Fits the image to a width of 384 dots. Wider images are scaled down
                         // with their proportions kept, and narrower ones are centred on a white
                         // canvas; the height argument does not set the size of the result.
                         bitmap = resizeImage(bitmap,384,height);
                         esc.addUserCommand(decodeBitmap(bitmap));

                         // Left alignment is restored so the items that follow are not centred
                         // like the image.
                         esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                     }
                 }
            }

            // The loop starts at index 0, so the settings object is also printed as an item by its
            // own type.
            for (int i = 0; i < array.length(); i++){
                JSONObject json = (JSONObject) array.get(i);
                // The value is read with getString and then parsed, so a number or a numeric
                // string both work. A non-numeric value throws and ends in null, and a type
                // outside 0 to 4 matches no case and is skipped.
                int type = Integer.parseInt(json.getString("type"));
                switch (type){
                    case 0:
                        esc.printText(json);
                        break;
                    case 1:
                        esc.printBarCode(json);
                        break;
                    case 2:
                        esc.printQrCode(json,printTpl);
                        break;
                    case 3:
                        esc.printImage(json);
                        break;
                    case 4:
                        esc.printMulQrcode(json,printTpl,cordova);
                        break;
                }
            }

            if(isEp){
                esc.addToCommand(new byte[]{});
            }else{
                // Six lines are fed before the cut so the last printed line clears the cut
                // position.
                esc.addPrintAndFeedLines((byte) 6);
                esc.addCutPaper();
            }

            Vector<Byte> dataToCom = esc.getCommand();

            // Only the exact, case-sensitive brand JOLIMARK inserts a header vector at index 0,
            // ahead of every command byte.
            if(json0.has("printerBrand")){
                String brand = json0.getString("printerBrand");
                if(brand.equals("JOLIMARK")){
                    int len = dataToCom.size();
                    byte[] head = new byte[]{};
                    Vector<Byte> dataVectorTest = new Vector<Byte>(5, 10);
                    for (int j = 0; j < 5; j++) {
                        dataVectorTest.add(head[j]);
                    }
                    dataToCom.addAll(0, dataVectorTest);
                }
            }

    		// The loop starts at 1, so a printtimes of 0 or 1 adds nothing; with 3, the command is
    		// appended twice more.
    		for(int i=1;i<printtimes;i++){
    			dataToCom.addAll(esc.getCommand());
    		}
            if(!isEp){
                esc.addCashDrawer();
            }

            // Vector<Byte> holds boxed bytes; toArray and then ArrayUtils.toPrimitive turn them
            // into the byte[] the caller sends.
            Byte[] dataToComp = dataToCom.toArray(new Byte[dataToCom.size()]);
            return ArrayUtils.toPrimitive(dataToComp);
        }catch (Exception e){

        }
        return null;
    }
    /**
     * Expects a single JSON object in which title, content, total, footer, printTpl and qrCode are
     * required; getString throws when a key is absent, so the result is null. Copies are written
     * out in full inside the command stream, not by copying the finished vector.
     */
    public static byte[] sendReceipt(String dataStr,int printtimes,CordovaInterface cordova) {
        try{
            JSONObject data = new JSONObject(dataStr);
            String title = data.getString("title");
            String items = data.getString("content");
            String total = data.getString("total");
            String addr = data.getString("footer");
            String printTpl = data.getString("printTpl");
            String qrCodeStr = data.getString("qrCode");
            String pageBottom;
            if(data.has("pageBottom")){
                pageBottom = data.getString("pageBottom");
            }

            EscCommand esc = new EscCommand();

            // The ep-basic receipt has only the four text blocks for each copy, with no image, QR
            // code, cut or cash drawer command.
            if(printTpl.equals("ep-basic")){
                esc.addToCommand(new byte[]{});
                // pageSize defaults to "", so an absent key falls to the final else branch. In
                // sendEsc, an absent key adds nothing.
                String pageSize = "";
                if (data.has("pageSize")){
                    pageSize = data.getString("pageSize");
                }
                if (pageSize.equals("all")){
                    esc.addToCommand(new byte[]{});
                    esc.addToCommand(new byte[]{});
                }else if (pageSize.equals("trisection")){
                    esc.addToCommand(new byte[]{});
                    esc.addToCommand(new byte[]{});
                }else{
                    esc.addToCommand(new byte[]{});
                    esc.addToCommand(new byte[]{});
                }

                for(int i=0;i<printtimes;i++){
                    esc.addToCommand(new byte[]{});
                    esc.addText(title);
                    esc.addToCommand(new byte[]{});
                    esc.addText(items);
                    esc.addToCommand(new byte[]{});
                    esc.addText(total);
                    esc.addToCommand(new byte[]{});
                    esc.addText(addr);
                    esc.addToCommand(new byte[]{});
                }
            }else{
                // Each copy starts by initializing the printer and ends with a feed and a cut, so
                // copies come out cut apart. The cash drawer command follows once, after all
                // copies.
                for(int i=0;i<printtimes;i++) {
                    esc.addInitializePrinter();
                    // 设置打印居中
                    esc.addDoubleHeightWidth(true);
                    // Double size and centring are set before the image and the title, so both are
                    // centred and the title prints large.
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);

                    if(data.has("imageBase64")){
                        String imageBase64 = data.getString("imageBase64");
                        if (imageBase64 != null && !imageBase64.isEmpty() && imageBase64.length()>1) {
                            byte[] input = Base64.decode(imageBase64.substring(imageBase64.indexOf(",")+1), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0, input.length);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            // Same fit to 384 dots as in sendEsc: wide images are scaled down, and
                            // narrow ones are padded onto a white canvas.
                            bitmap = resizeImage(bitmap,384,height);
                            esc.addUserCommand(decodeBitmap(bitmap));
                        }
                    }

                    // 打印文字
                    esc.addText(title);
                    // After the title, alignment goes back to left and double height and width are
                    // turned off, so the items print at normal size.
                    esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                    // 取消倍高倍宽
                    esc.addDoubleHeightWidth(false);
                    // Reads the device brand system property; emphasized (bold) mode is used only
                    // on SUNMI devices. The later check turns it off again after the items, so the
                    // total and the footer are not bold.
                    if(android.os.SystemProperties.get("ro.product.brand").equals("SUNMI")){
                        //加粗
                        esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.ON);
                    }

                    esc.addText(items);
                    if(android.os.SystemProperties.get("ro.product.brand").equals("SUNMI")){
                        //取消加粗
                        esc.addTurnEmphasizedModeOnOrOff(EscCommand.ENABLE.OFF);
                    }

                    // Only the total is printed in double height; turning it off afterwards keeps
                    // the footer normal.
                    esc.addDoubleHeight(true);
                    esc.addText(total);
                    esc.addDoubleHeight(false);

                    esc.addText(addr);
                    // qrCode is itself a JSON string. An empty string skips QR printing; anything
                    // else must parse as an object with a text array, a slogan and an enable flag,
                    // or parsing throws and the method returns null.
                    if(qrCodeStr.length()>0) {
                        JSONObject qrObj = new JSONObject(qrCodeStr);
                        JSONArray textArr = qrObj.getJSONArray("text");
                        String slogan = qrObj.getString("slogan");
                        boolean enable = qrObj.getBoolean("enable");

                        // Exactly one text entry uses the printer's built-in QR commands, and more
                        // than one goes to printMulQrcode. If enable is false or the array is
                        // empty, nothing is printed, not even the slogan.
                        if(enable && textArr.length()==1){
                            String qrText = (String) textArr.get(0);
                            // An empty single text skips the QR symbol, but the slogan is still
                            // printed below.
                            if(qrText.length() != 0) {
                                esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
                                esc.addSelectErrorCorrectionLevelForQRCode((byte) 0x31);
                                // The size command for this model is added only when printTpl is
                                // an empty string.
                                if(printTpl.equals("")){
                                    esc.setQRCodeSizeFor110((byte) 0x03);
                                }
                                esc.addSelectSizeOfModuleForQRCode((byte) 0x06);
                                // The QR data has to be stored before the print command, which
                                // prints whatever symbol is currently stored.
                                esc.addStoreQRCodeData(qrText);
                                esc.addPrintQRCode();
                                esc.addPrintAndFeedLines((byte) 1);
                            }
                            esc.addText(slogan+"\n");
                            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                        }else if(enable && textArr.length()>1){
                            esc.printMulQrcode(qrObj,printTpl,cordova);
                        }

                    }

                    esc.addPrintAndFeedLines((byte) 6);
                    esc.addCutPaper();
                }
                esc.addCashDrawer();
            }

            Vector<Byte> dataToCom = esc.getCommand();

            if(data.has("printerBrand")){
                String brand = data.getString("printerBrand");
                if(brand.equals("JOLIMARK")){
                    int len = dataToCom.size();
                    byte[] head = new byte[]{};
                    Vector<Byte> dataVectorTest = new Vector<Byte>(5, 10);
                    for (int j = 0; j < 5; j++) {
                        dataVectorTest.add(head[j]);
                    }
                    dataToCom.addAll(0, dataVectorTest);
                }
            }
            Byte[] dataToComp = dataToCom.toArray(new Byte[dataToCom.size()]);
            return ArrayUtils.toPrimitive(dataToComp);
        }catch (Exception e){

        }
        return null;
    }
    /**
     * Either scales or pads, depending on width. Example: a 768x1000 image gives scale 0.5 on both
     * axes and becomes 384x500. A 200x100 image goes onto a 384x124 white canvas at
     * x=(384-200)/2=92, leaving 24 white rows below. A width of exactly 384 also takes the padding
     * branch, with offset 0.
     */
    private static Bitmap resizeImage(Bitmap bitmap, int width, int height)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        //zoom out
        if (w > width){
            float scaleWidth = ((float) width) / w;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleWidth);
            // The same factor on both axes keeps the aspect ratio, and filter=true smooths the
            // downscaled pixels.
            Bitmap bmOut = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,true);
            return bmOut;
        }else{
            height = h+24;
            // RGB_565 has no alpha channel. Painting the canvas white first makes transparent
            // source pixels come out white, so decodeBitmap reads them as blank.
            Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmOut);
            Paint paint = new Paint();
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmap, (width-w)/2, 0, paint);
            return bmOut;
        }
    }


    /**
     * Returns a four-byte header (bytes per row low and high, then rows low and high) followed by
     * each row packed eight pixels per byte. The leftmost pixel goes in the most significant bit,
     * and 1 means dark.
     */
    public static byte[] decodeBitmap(Bitmap bmp){
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        List<String> list = new ArrayList<String>(); //binaryString list
        StringBuffer sb;

        // Rows are rounded up to whole bytes. A width of 384 gives 48 bytes with no padding; a
        // width of 100 gives 100/8=12 rem 4, so 13 bytes, and "0000" pads each row to 104 bits.
        int bitLen = bmpWidth / 8;
        int zeroCount = bmpWidth % 8;

        String zeroStr = "";
        if (zeroCount > 0) {
            bitLen = bmpWidth / 8 + 1;
            for (int i = 0; i < (8 - zeroCount); i++) {
                zeroStr = zeroStr + "0";
            }
        }

        for (int i = 0; i < bmpHeight; i++) {
            sb = new StringBuffer();
            for (int j = 0; j < bmpWidth; j++) {
                // getPixel returns a packed ARGB int. Only red, green and blue are extracted, so
                // alpha is ignored here.
                int color = bmp.getPixel(j, i);

                int r = (color >> 16) & 0xff;
                int g = (color >> 8) & 0xff;
                int b = color & 0xff;

                // A pixel is white only if all three channels are above 160; for example,
                // (200,200,150) prints black because blue is too low.
                if (r > 160 && g > 160 && b > 160)
                    sb.append("0"); // white
                else
                    sb.append("1"); // black
            }

            if (zeroCount > 0) {
                sb.append(zeroStr);
            }
            list.add(sb.toString());
        }

        List<String> bmpHexList = binaryListToHexStringList(list);
        String commandHexString = "";

        // width in bytes and height, each as low byte then high byte
        int widthLow = bitLen % 256;
        // Splits each value into low and high bytes. Example: bitLen 48 gives "3000"; a height of
        // 500 gives low 244 and high 1, which is "f401".
        int widthHigh = (bitLen - widthLow) / 256;
        String widthLowHex = Integer.toHexString(widthLow);
        String widthHighHex = Integer.toHexString(widthHigh);
        // Single hex digits are zero-padded so each value is exactly one byte. toHexString gives
        // lower-case digits, which hexStringToBytes upper-cases before looking them up.
        String widthHexString = (widthLowHex.length() == 1 ? "0" + widthLowHex : widthLowHex)
                + (widthHighHex.length() == 1 ? "0" + widthHighHex : widthHighHex);

        int heightLow = bmpHeight % 256;
        int heightHigh = (bmpHeight - heightLow) / 256;
        String heightLowHex = Integer.toHexString(heightLow);
        String heightHighHex = Integer.toHexString(heightHigh);
        String heightHexString = (heightLowHex.length() == 1 ? "0" + heightLowHex : heightLowHex)
                + (heightHighHex.length() == 1 ? "0" + heightHighHex : heightHighHex);

        List<String> commandList = new ArrayList<String>();
        // The header string goes first, then one hex string per pixel row, in top-to-bottom order.
        commandList.add(commandHexString + widthHexString + heightHexString);
        commandList.addAll(bmpHexList);


        return hexList2Byte(commandList);
    }

    /**
     * Each binary string's length must be a multiple of 8, or substring runs past the end and
     * throws. decodeBitmap pads its rows to meet this.
     */
    public static List<String> binaryListToHexStringList(List<String> list) {
        List<String> hexList = new ArrayList<String>();
        for (String binaryStr : list) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < binaryStr.length(); i += 8) {
                String str = binaryStr.substring(i, i + 8);
                String hexString = myBinaryStrToHexString(str);
                sb.append(hexString);
            }
            hexList.add(sb.toString());
        }
        return hexList;

    }

    /**
     * Converts one 8-character bit string to two hex digits by searching for each half in
     * binaryArray. For example, "10100011" splits into "1010" and "0011", giving "A3".
     */
    public static String myBinaryStrToHexString(String binaryStr) {
        String hex = "";
        String f4 = binaryStr.substring(0, 4);
        String b4 = binaryStr.substring(4, 8);
        for (int i = 0; i <binaryArray.length; i++) {
            if (f4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }
        for (int i = 0; i < binaryArray.length; i++) {
            if (b4.equals(binaryArray[i]))
                hex += hexStr.substring(i, i + 1);
        }

        return hex;
    }

    /**
     * Converts each hex string to bytes separately, then joins the results in list order into one
     * array.
     */
    public static byte[] hexList2Byte(List<String> list) {
        List<byte[]> commandList = new ArrayList<byte[]>();

        for (String hexStr : list) {
            commandList.add(hexStringToBytes(hexStr));
        }
        byte[] bytes = sysCopy(commandList);
        return bytes;
    }

    /**
     * Upper-cases the string because hexStr holds only upper-case digits. The byte count is half
     * the length, so an odd last character is ignored. Example: "f4" becomes 'F'=15 and '4'=4,
     * which gives 0xF4.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // The first digit of each pair fills the high nibble and the second the low nibble.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    private static byte charToByte(char c) {
        // The index in hexStr is the digit's value; a character not in hexStr gives -1.
        return (byte) hexStr.indexOf(c);
    }

    /**
     * Two passes: the first sums the lengths to size the result once, and the second copies each
     * array at a running offset.
     */
    public static byte[] sysCopy(List<byte[]> srcArrays) {
        int len = 0;
        for (byte[] srcArray : srcArrays) {
            len += srcArray.length;
        }
        byte[] destArray = new byte[len];
        int destLen = 0;
        for (byte[] srcArray : srcArrays) {
            System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
            destLen += srcArray.length;
        }
        return destArray;
    }

    /**
     * image convert to hex
     */
    public static byte[] getBitmapCommand(Bitmap bitmap, int mode) {
        // A mode above 4 is reduced modulo 4, so 6 becomes 2 and 8 becomes 0; a mode of exactly 4
        // is kept. The mode is written into header byte 3.
        if (mode > 4) {
            mode = mode % 4;
        }

        int y;
        int i;
        int pixel;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Images wider than 832 dots are scaled to 832 with the height scaled to match; for
        // example, 1664x1000 becomes 832x500.
        int bWidth = 832;
        if (width > bWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bWidth,
                    bWidth * bitmap.getHeight() / bitmap.getWidth(), true);
            height = bitmap.getHeight();
            width = bWidth;
        }
        // row width in bits, padded to a multiple of 32
        int alignedWidth = (width + 31) / 8 / 4 * 4 * 8;
        // Rows are padded to a multiple of 32 bits. Example: width 100 gives (131)/8=16, /4*4=16
        // bytes, or 128 bits; the array is 8 header bytes plus height*16.
        byte[] data = new byte[8 + (height * (alignedWidth / 8))];
        // Bytes per row and row count, each split into low and high bytes for the header.
        byte xL = (byte) ((alignedWidth / 8) % 256);
        byte xH = (byte) ((alignedWidth / 8) / 256);
        byte yL = (byte) (height % 256);
        byte yH = (byte) (height / 256);
        // The header is the ESC/POS GS v 0 raster-image command, followed by the mode byte and the
        // four size bytes.
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = (byte) mode;
        data[4] = xL;
        data[5] = xH;
        data[6] = yL;
        data[7] = yH;
        int[] bits = new int[8];
        y = 0;
        while (y < height) {
            i = 0;
            while (i < alignedWidth / 8) {
                int k = 0;
                while (k < 8) {
                    int n = (i * 8) + k;
                    // Padding columns past the real width are filled as white, so they print
                    // blank.
                    if (n < width) {
                        pixel = bitmap.getPixel(n, y);
                    } else {
                        pixel = Color.WHITE;
                    }
                    int alpha = Color.alpha(pixel);
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    // A pixel counts as dark only if it is exactly opaque black, or fully opaque
                    // with every channel below 128. Any transparency makes it white, unlike
                    // decodeBitmap, which ignores alpha and uses 160.
                    if (Color.BLACK == pixel || (alpha == 255 && red < 128 && green < 128 && blue < 128)) {
                        bits[k] = 1;
                    } else {
                        bits[k] = 0;
                    }
                    k++;
                }
                // The +8 skips the header, and bits[0] is the most significant bit. For example,
                // bits 1,0,1,0,0,0,0,1 give 128+32+1=161, or 0xA1.
                data[((alignedWidth / 8) * y) + 8 + i] = (byte) (bits[0] * 128 + bits[1] * 64 + bits[2] * 32
                        + bits[3] * 16 + bits[4] * 8 + bits[5] * 4 + bits[6] * 2 + bits[7]);
                i++;
            }
            y++;
        }
        return data;
    }

    
    private static byte[] getLabelBitmapCommand(int mL, int mH, Bitmap bitmap) {
        int y;
        int i;
        int pixel=0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bWidth = 832;
        if (width > bWidth) {
            bitmap = Bitmap.createScaledBitmap(bitmap, bWidth,
                    bWidth * bitmap.getHeight() / bitmap.getWidth(), true);
            height = bitmap.getHeight();
            width = bWidth;
        }
        // row width in bits, padded to a multiple of 32
        int alignedWidth = (width + 31) / 8 / 4 * 4 * 8;
        byte[] data;
        // This variant builds the pixel rows with no command header in front.
        data = new byte[(height * (alignedWidth / 8))];
        int[] bits = new int[8];
        y = 0;
        int k;
        while (y < height) {
            i = 0;
            while (i < alignedWidth / 8) {
                k = 0;
                while (k < 8) {
                    int n = (i * 8) + k;
                    if (n < width) {
                        pixel = bitmap.getPixel(n, y);
                    } else {
                        // Padding uses 0, which is transparent black. Its alpha is 0, so it is
                        // neither Color.BLACK nor opaque and comes out as a blank bit.
                        pixel = 0;
                    }
                    int alpha = Color.alpha(pixel);
                    int red = Color.red(pixel);
                    int green = Color.green(pixel);
                    int blue = Color.blue(pixel);
                    if (Color.BLACK == pixel || (alpha == 255 && red < 128 && green < 128 && blue < 128)) {
                        bits[k] = 1;
                    } else {
                        bits[k] = 0;
                    }
                    k++;
                }
                data[((alignedWidth / 8) * y) + i] = (byte) (bits[0] * 128 + bits[1] * 64 + bits[2] * 32
                        + bits[3] * 16 + bits[4] * 8 + bits[5] * 4 + bits[6] * 2 + bits[7]);
                i++;
            }
            y++;
        }
        String v = String.format("", (alignedWidth / 8), height, mL, mH);
        try {
            data = v.getBytes("");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Sort order for label keys: "title" first, "subTitle" second, then all other keys
     * alphabetically. If both arguments are "title", it returns 1 because compareB is checked
     * first.
     */
    public static int stringCompare(String compareA, String compareB)    {
        if(compareB.equals("title")){
            return 1;
        }else if(compareA.equals("title")){
            return -1;
        }else if(compareB.equals("subTitle")){
            return 1;
        }else if(compareA.equals("subTitle")){
            return -1;
        }else{
            return compareA.compareTo(compareB);
        }
    }

    /**
     * Sets up the label: black-line or gap sensing, size, direction, reference point, tear mode
     * and a cleared buffer. Then it adds one element per JSON key in stringCompare order: img
     * becomes a bitmap, barCode a 1D barcode, printTimes is skipped, and any other key becomes a
     * text line. JSON and IO errors are only logged, and whatever layout was built still gets a
     * print command.
     */
    public static byte[] sendLabel(String PrintType, int Width, int Height, int Gap, int BlineHeight, JSONObject jsonObj, TscCommand.BARCODETYPE barcodetype, int printtimes, boolean isopenbell, CordovaInterface cordova, String printerBrand){


        TscCommand tsc = new TscCommand();
        // Only the exact value "BLINE" selects black-line sensing; null or any other value uses
        // gap sensing.
        if (PrintType != null && PrintType!="" && "BLINE".equals(PrintType)) {
            tsc.addBline(BlineHeight);
        } else {
            tsc.addGap(Gap);
        }
        tsc.addSize(Width, Height); // setting label size
        tsc.addDirection(TscCommand.DIRECTION.BACKWARD, TscCommand.MIRROR.NORMAL);// setting the print direction
        tsc.addReference(0, 0);// setting reference point
        tsc.addTear(EscCommand.ENABLE.ON);// setting tear mode
        tsc.addCls();// clearing buffer
        try {
            // Example: Height 40 gives contentHeight 7*40-45=235. Text lines share this space, and
            // the barcode is placed at this y position.
            int contentHeight = 7 * Height - 45;

            int first = 10;
            int height = 38;

            //json的排序
            JSONArray nameArr = jsonObj.names();
            int len = nameArr.length();
            String str[] = new String[len];
            // lens counts the keys that take a line of space, leaving out barCode and printTimes
            // but counting img. For example, 5 such keys give a line height of 235/5=47; if there
            // are none, the default of 38 is kept.
            int lens = nameArr.length();
            for (int i = 0; i < nameArr.length(); i++) {
                str[i] = nameArr.getString(i);
                if(str[i].equals("barCode")||str[i].equals("printTimes")){
                    lens = lens - 1;
                }
            }
            if(lens>0){
                height =  contentHeight/lens;
            }

            int barCodeWidth = 30;
            int barCodeHeight = 40;
            // Short labels shrink the barcode in proportion; for example, Height 20 gives
            // 40*20/30=26 with integer division.
            if(Height <= 30){
                barCodeHeight = Height*barCodeHeight/30;
            }
            // The x factor is 40 for CODE128 and 60 for any other type, including a null
            // barcodetype, since equals(null) is false.
            int correcEan_position = 60;
            if(TscCommand.BARCODETYPE.CODE128.equals(barcodetype)){
                correcEan_position = 40;
            }

            // Exchange sort: each outer pass moves the smallest remaining key by stringCompare
            // into position i-1. For example, {"b","title","a"} becomes title, a, b.
            for (int i = 1; i < len; i++) {
                for (int j = i; j < len; j++) {
                    if (stringCompare(str[j], str[i-1]) < 0) {
                        String temp = str[j];
                        str[j] = str[i-1];
                        str[i-1] = temp;
                    }
                }
            }


            for (int i = 0; i < len; i++) {
                String json = jsonObj.getString(str[i]);
                if(str[i].equals("img")){
                    InputStream inputStream = null;
                    if(URLUtil.isHttpUrl(json) || URLUtil.isHttpsUrl(json)){
                        URL url = new URL(json);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        inputStream = connection.getInputStream();
                    }else if(json.startsWith("external://")){
                        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + json.substring(11);
                        inputStream = new FileInputStream(filePath);
                    }else if(!json.startsWith("/")){
                        AssetManager assetManager = cordova.getActivity().getApplicationContext().getAssets();
                        inputStream=assetManager.open(json);
                    }else{
                        inputStream = new FileInputStream(json);
                    }

                    // Decoded from the whole stream: available() is not its size for a network image.
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();

                    tsc.addToCommand(DataForSendToPrinterTSC.bitmap(0, 0, 0, bmp, BitmapToByteData.BmpType.Dithering,Height*8));

                }else if(str[i].equals("barCode")){
                    // Narrow labels (Width 30 or less) always use EAN13 with a fixed height of 20
                    // and x=Width*30/40; for example, 30 gives 22. Wider labels use
                    // x=correcEan_position*Width/40, so Width 60 with CODE128 gives 60.
                    if(Width <= 30){
                        tsc.add1DBarcode(Width*barCodeWidth/40, contentHeight, TscCommand.BARCODETYPE.EAN13, 20, TscCommand.READABEL.EANBEL, TscCommand.ROTATION.ROTATION_0, json);
                    }else{
                        tsc.add1DBarcode(correcEan_position*Width/40, contentHeight, barcodetype, barCodeHeight, TscCommand.READABEL.EANBEL, TscCommand.ROTATION.ROTATION_0, json);
                    }
                }else if(str[i].equals("printTimes")){

                }else{
                    // Text always starts at x 20; first moves down one line height after each text
                    // key, stacking the lines.
                    tsc.addText(20, first, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                            TscCommand.ROTATION.ROTATION_0, TscCommand.FONTMUL.MUL_1,
                            TscCommand.FONTMUL.MUL_1, json);
                    first += height;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // JOLIMARK uses the two-argument print form with a first argument of 1; other brands pass
        // only the copy count.
        if(printerBrand != "" && printerBrand != null && "JOLIMARK".equals(printerBrand)){
            tsc.addPrint(1, printtimes); // print 1 labels
        }else{
            tsc.addPrint(printtimes);
        }
        if(isopenbell){
            tsc.addSound(2, 100);
        }

        Vector<Byte> dataToCom = tsc.getCommand();
        Byte[] dataToComp = dataToCom.toArray(new Byte[dataToCom.size()]);
        byte[] commandData = ArrayUtils.toPrimitive(dataToComp);

        // For JOLIMARK, the frame is built in order: the header, the length field intToByte3 gives
        // for the header-plus-commands block, then that block.
        if(printerBrand != "" && printerBrand != null && printerBrand.equals("JOLIMARK")){
            byte[] head = new byte[]{};
            byte[] data = byteMerger(head, commandData);
            byte[] datalen=intToByte3(data.length);
            byte[] all=byteMerger(head, datalen);
            byte[] result =byteMerger(all, data);
            return result;
        }

        return commandData;
    }

    /**
     * Returns a new array holding bt1 followed by bt2; neither input is changed.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
    /**
     * Handles three input shapes: an "img" key, a base64 command payload, or title and content
     * text repeated printtime times. IO and JSON errors are logged and the command built so far is
     * returned; a NumberFormatException from the label config is not caught.
     */
    public static byte[] sendExpress(JSONObject jsonObj,int printtime ,boolean isopenbell,CordovaInterface cordova){

        EscCommand esc = new EscCommand();
        try {
            if(jsonObj.has("img")) {
                String json = jsonObj.getString("img");

                if(jsonObj.has("")){
                    InputStream inputStream = null;
                    if(URLUtil.isHttpUrl(json) || URLUtil.isHttpsUrl(json)){
                        URL url = new URL(json);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        inputStream = connection.getInputStream();
                    }else if(json.startsWith("external://")){
                        json = Environment.getExternalStorageDirectory().getAbsolutePath() + json.substring(11);
                        inputStream = new FileInputStream(json);
                    }else if(!json.startsWith("/")){
                        AssetManager assetManager = cordova.getActivity().getApplicationContext().getAssets();
                        inputStream=assetManager.open(json);
                    }else{
                        inputStream = new FileInputStream(json);
                    }

                    // Decoded from the whole stream: available() is not its size for a network image.
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    // Mode 0 is passed to getBitmapCommand; the image is scaled down if it is
                    // wider than 832 dots.
                    esc.addToCommand(getBitmapCommand(bmp,0));
                    File file=new File(json);
                    if(!file.delete()){
                        Log.d("FILE", "delete failed ");
                    }

                }else{
                    // Defaults to 100x180 with gap 3 unless a "config" JSON string gives
                    // labelWidth, labelHeight and labelGap as numeric strings.
                    int w = 100;
                    int h = 180;
                    int g = 3;
                    if(jsonObj.has("config")){
                        JSONObject tscconfig = new JSONObject(jsonObj.getString("config"));
                        w = Integer.parseInt(tscconfig.getString("labelWidth"));
                        h = Integer.parseInt(tscconfig.getString("labelHeight"));
                        g = Integer.parseInt(tscconfig.getString("labelGap"));
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("img", json);
                    // Hands the job to sendLabel with null print type (gap sensing), null barcode
                    // type and null brand. The single img key is the whole layout.
                    return sendLabel(null,w,h,g,0,obj,null,printtime,isopenbell,cordova,null);
                }

            }else if(jsonObj.has("")){
                // Decodes the base64 payload and appends the bytes to the command unchanged.
                byte[] hex = Base64.decode(jsonObj.getString(""), Base64.DEFAULT);
                esc.addToCommand(hex);
            }else{
                esc.addToCommand(new byte[]{});
                esc.addToCommand(new byte[]{});
                esc.addToCommand(new byte[]{});
                final String company = jsonObj.getString("title");
                String address = jsonObj.getString("content");
                // Each copy prints the title and then the content, with the same commands around
                // them every time.
                for (int i = 0; i < printtime; i++) {
                    esc.addText(company);
                    esc.addToCommand(new byte[]{});
                    esc.addText(address);
                    esc.addToCommand(new byte[]{});
                    esc.addToCommand(new byte[]{});
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returned even after a caught exception, so the result may hold only part of the job.
        Vector<Byte> datas = esc.getCommand();
        Byte[] dataToComp = datas.toArray(new Byte[datas.size()]);
        return ArrayUtils.toPrimitive(dataToComp);

    }

    /**
     * Text lines come from every key except goodsUrl, in stringCompare order, starting at y 20.
     * goodsUrl becomes a QR code at (70,150), and an optional url caption goes at y 380. Printing,
     * the sound and the JOLIMARK framing follow the same pattern as sendLabel.
     */
    public static byte[] sendQRcode(int w,int h,int g,String url,JSONObject jsonObj,int printtime,boolean isopenbell,String brand){

        TscCommand tsc = new TscCommand();
        tsc.addSize(w, h); // setting label size
        tsc.addGap(g);
        tsc.addDirection(TscCommand.DIRECTION.BACKWARD, TscCommand.MIRROR.NORMAL);// setting the print direction
        tsc.addReference(0, 0);// setting reference point
        tsc.addTear(EscCommand.ENABLE.ON);// setting tear mode
        tsc.addCls();// clearing buffer
        // Example: h 60 gives 7*60-190=230. lens counts every key, goodsUrl included, so 4 keys
        // give a line height of 57.
        int contentHeight = 7 * h - 190;


        try {

            //json的排序
            JSONArray nameArr = jsonObj.names();
            int len = nameArr.length();
            String str[] = new String[len];
            int lens = nameArr.length();
            for (int i = 0; i < nameArr.length(); i++) {
                str[i] = nameArr.getString(i);
            }
            int height = 20;
            if(lens>0){
                height =  (contentHeight)/lens;
            }
            for (int i = 1; i < len; i++) {
                for (int j = i; j < len; j++) {
                    if (stringCompare(str[j], str[i-1]) < 0) {
                        String temp = str[j];
                        str[j] = str[i-1];
                        str[i-1] = temp;
                    }
                }
            }


            String code = "";
            int first = 20;
            for (int i = 0; i < len; i++) {
                String json = jsonObj.getString(str[i]);

                String key = str[i];
                if(key.equals("goodsUrl")){
                    code = jsonObj.getString(str[i]);
                    continue;
                }

                if(json.length() > 12 && json.indexOf("") > -1){
                    json = json.substring(3);
                }

                tsc.addText(20, first, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                        TscCommand.ROTATION.ROTATION_0, TscCommand.FONTMUL.MUL_1,
                        TscCommand.FONTMUL.MUL_1, json);
                first += height;
            }

            tsc.addQRCode(70, 150, TscCommand.EEC.LEVEL_L, 6, TscCommand.ROTATION.ROTATION_0, code);

            if(url != null && url.length() != 0){
                // The caption's x position depends on its length: over 10 gives 20, 8 to 10 gives
                // 45, 6 or 7 gives 72, and 5 or less gives 95. For example, a length of 9 falls
                // through to the else and gives 45.
                int left_position = 20;
                if(url.length() > 10){
                    left_position = 20;
                }else if(url.length() < 8 && url.length() > 5){
                    left_position = 72;
                }else if(url.length() <= 5){
                    left_position = 95;
                }else{
                    left_position = 45;
                }

                tsc.addText(left_position, 380, TscCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                        TscCommand.ROTATION.ROTATION_0, TscCommand.FONTMUL.MUL_1,
                        TscCommand.FONTMUL.MUL_1, url);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A single print command covers every copy; the optional sound comes after it.
        tsc.addPrint(printtime);

        if(isopenbell){
            tsc.addSound(2, 100);
        }
        Vector<Byte> dataToCom = tsc.getCommand();
        Byte[] dataToComp = dataToCom.toArray(new Byte[dataToCom.size()]);
        byte[] commandData = ArrayUtils.toPrimitive(dataToComp);
        // Same JOLIMARK framing as sendLabel: the header, the length field from intToByte3, then
        // the header-plus-commands block.
        if(brand != "" && brand != null && brand.equals("JOLIMARK")){
            byte[] head = new byte[]{};
            byte[] data = byteMerger(head, commandData);
            byte[] datalen=intToByte3(data.length);
            byte[] all=byteMerger(head, datalen);
            byte[] result =byteMerger(all, data);
            return result;
        }
        return commandData;
    }


     public static  byte[] intToByte3(int num){
         byte[] byteNum = new byte[]{};

         return byteNum;
    }
}
