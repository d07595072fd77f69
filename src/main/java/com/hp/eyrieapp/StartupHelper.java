/*
 * Sends text commands to a peer over an already connected socket for an AppTask, and keeps the
 * streams it uses in the task's outputStream and inputStream fields. sendCommand writes a command
 * and returns one reply read up to the first ';'. send only writes. Both add any failure to the
 * task's log and rethrow it as a DetailedException that carries the command text.
 */
package com.hp.eyrieapp;

import com.hp.quorra.eyrieapp.unsecure.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Class that will be in charge of handling the sending and receiving of data through a socket connection
 */
public class StartupHelper {

    /**
     * Every exception from writing, sleeping or reading is caught below, so callers only ever see
     * a DetailedException.
     */
    public String sendCommand(AppTask task, Socket socket, String string, int waitTime) throws DetailedException {
        String errorMsg = com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.no_reply_received);

        try {
            task.outputStream = socket.getOutputStream();
            task.outputStream.write(string.getBytes(), 0, string.length());
            task.outputStream.flush();

            // A positive waitTime pauses before reading. With zero or less, reading starts at
            // once, and bin.read blocks until data or end of stream arrives.
            if (waitTime > 0) Thread.sleep(waitTime);

            task.inputStream = socket.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(task.inputStream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);

            int read;

            // Each byte read is stored as a four-byte int, so every character is preceded by three
            // zero bytes. The final cleanup strips these as non-printable. For a reply "OK;", the
            // buffer holds 0,0,0,'O',0,0,0,'K',0,0,0,';' and the method returns "OK".
            do {
                read = bin.read();
                dos.writeInt(read);
            } while (read != 59 && read != -1); // until ';' or end of stream

            dos.flush();

            byte[] bytes = out.toByteArray();

            String reply = new String(bytes);

            // Removes spaces, the ';' terminator and every non-printable character, including the
            // padding and the bytes written for an end-of-stream -1.
            reply = reply.replace(" ", "").replace(";","").
                    replaceAll("[^\\p{Print}]", "");
            return reply;
        } catch (Exception e) {
            task.log += "EXCEPTION: " + e.getMessage() + " ; In method: QuorraUDWCommands.receive(QuorraTask)\n";
            throw new DetailedException(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.command_exception), string);
        }
    }

    /**
     * Nothing is read back here, so any bytes the peer sends in reply stay unread on the socket.
     */
    public void send(AppTask task, Socket socket, String string) throws DetailedException {
        try {
            task.outputStream = socket.getOutputStream();
            task.outputStream.write(string.getBytes(), 0, string.length());
            task.outputStream.flush();
        } catch (Exception e) {
            task.log += "EXCEPTION: " + e.getMessage() + " ; In method: QuorraUDWCommands.send(QuorraTask)\n";
            throw new DetailedException(com.hp.eyrieapp.resources.ResourceStrings.getString2(R.string.command_exception),string);
        }
    }
}
