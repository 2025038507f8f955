/*
 * Holds one chat entry; each constructor stores a timestamp and one payload and sets dataType (1
 * text, 2 image, 3 audio), which ChatMessageAdapter switches on.
 */
package acro.app.btmessenger;

import android.graphics.Bitmap;

import java.io.File;

class MessageInstance {
    int dataType;
    String message;
    String timeStamp;
    String user;
    // true for a message this device sent
    boolean send;

    /**
     * Stays null unless the image constructor was used.
     */
    Bitmap imageBitmap;
    File audioFile;
    MessageInstance(String timeStamp, String message) {
        this.timeStamp = timeStamp;
        this.message = message;
        dataType = 1;
    }

    MessageInstance(String timeStamp, Bitmap image){
        this.timeStamp = timeStamp;
        this.imageBitmap = image;
        dataType = 2;
    }

    MessageInstance(String timeStamp, File audioFile){
        this.timeStamp = timeStamp;
        this.audioFile = audioFile;
        dataType = 3;
    }
}
