/*
 * STAND-IN for the product's remote-UI server, which can't be had: the server commands of the
 * stand-in server (StubServer), typed on its console. Not part of the product.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Sends a server command to the client of the latest login, one console line each:
 * classes NAME..., props NAME..., level N, dialog OK CANCEL TEXT (the action types its two soft keys
 * run; the link stays closed after it, so 1 exits and 25 goes back), url URL [exit], call NUMBER, end,
 * ask ACTION... (43: 1 storage report, 2 settings), set INDEX TEXT (54), wrapped (45 around a
 * 17 level 7), probe IMAGE LOOPS TICKS (25), pause, resume (47 commands 3 and 9).
 * What the client answers is printed and recorded like every client op.
 */
public final class Commands {
    static void console(final StubServer server) {
        new Thread("stub console") {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null;) {
                        ClientLink link = server.link();
                        try {
                            if (link == null) {
                                StubServer.say("no client has logged in");
                            } else if (line.trim().length() > 0 && !send(link, line.trim().split(" +"))) {
                                StubServer.say("unknown command: " + line);
                            }
                        } catch (RuntimeException e) {
                            // a word missing or not a number: the console goes on
                            StubServer.say("bad command: " + line + " (" + e + ")");
                        }
                    }
                } catch (IOException e) {
                    StubServer.say("console: " + e);
                }
            }
        }.start();
    }

    public static boolean send(ClientLink link, String[] words) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String command = words[0];
        int op;
        if ("classes".equals(command) || "props".equals(command)) {
            op = "classes".equals(command) ? 12 : 13;
            out.writeShort(words.length - 1);
            for (int i = 1; i < words.length; i++) {
                out.writeUTF(words[i]);
            }
        } else if ("level".equals(command)) {
            op = 17;
            out.writeByte(Integer.parseInt(words[1]));
        } else if ("dialog".equals(command)) {
            op = 20;
            out.writeUTF(rest(words, 3));
            out.writeShort(Integer.parseInt(words[1]));
            out.writeShort(Integer.parseInt(words[2]));
        } else if ("url".equals(command) || "call".equals(command)) {
            op = 34;
            out.writeByte("url".equals(command) ? 1 : 0);
            out.writeUTF(words[1]);
            out.writeBoolean(words.length > 2 && "exit".equals(words[2]));
        } else if ("end".equals(command)) {
            op = 41;
            out.writeByte(1);
            out.writeLong(link.sessionId);
        } else if ("ask".equals(command)) {
            op = 43;
            out.writeShort(words.length - 1);
            for (int i = 1; i < words.length; i++) {
                out.writeShort(Integer.parseInt(words[i]));
            }
        } else if ("set".equals(command)) {
            op = 54;
            out.writeShort(1);
            out.writeShort(Integer.parseInt(words[1]));
            out.writeByte(1);
            out.writeUTF(rest(words, 2));
        } else if ("wrapped".equals(command)) {
            op = 45;
            out.writeByte(17);
            out.writeByte(7);
        } else if ("probe".equals(command)) {
            op = 25;
            byte[] sprite = Images.sprite(Integer.parseInt(words[1]));
            out.writeShort(12);
            out.writeShort(sprite.length);
            out.write(sprite);
            out.writeInt(Integer.parseInt(words[2]));
            out.writeInt(Integer.parseInt(words[3]));
        } else if ("pause".equals(command) || "resume".equals(command)) {
            op = 47;
            out.writeShort(1);
            out.writeByte("pause".equals(command) ? 3 : 9);
        } else {
            return false;
        }
        link.send(op, bytes.toByteArray());
        return true;
    }

    private static String rest(String[] words, int from) {
        StringBuffer text = new StringBuffer();
        for (int i = from; i < words.length; i++) {
            text.append(i > from ? " " : "").append(words[i]);
        }
        return text.toString();
    }
}
