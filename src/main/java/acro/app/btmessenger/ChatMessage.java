package acro.app.btmessenger;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Each constructor fixes dataType by payload: 1 text, 2 image, 3 audio. Fields for the other kinds
 * stay null, and user is never set here.
 */
class ChatMessage {
    int dataType;
    String message;
    String timeStamp;
    String user;

    Bitmap image;
    File audioFile;
    ChatMessage(String timeStamp, String message) {
        this.timeStamp = timeStamp;
        this.message = message;
        dataType = 1;
    }

    ChatMessage(String timeStamp, Bitmap image){
        this.timeStamp = timeStamp;
        this.image = image;
        dataType = 2;
    }

    ChatMessage(String timeStamp, File audioFile){
        this.timeStamp = timeStamp;
        this.audioFile = audioFile;
        dataType = 3;
    }
}
