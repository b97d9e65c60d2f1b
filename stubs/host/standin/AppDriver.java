// Stand-in for a person using the phone (see README): the start command's driver. It starts the vendor stand-in and
// the app under Robolectric, runs typed actions one a line, and prints the screen after each.
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;

@RunWith(AppRunner.class)
public class AppDriver {
    @Test
    public void run() throws Exception {
        String actions = System.getProperty("actions", "-");
        Phone phone = Phone.start();
        System.out.println(phone.screen());
        try (BufferedReader in = new BufferedReader(actions.equals("-") ? new InputStreamReader(System.in) : new FileReader(actions))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] word = line.trim().split("\\s+", 3);
                if (word[0].isEmpty() || word[0].startsWith("#"))
                    continue;
                System.out.println("> " + line.trim());
                try {
                    act(phone, word);
                } catch (Exception e) {
                    System.out.println("!! " + e);
                    e.printStackTrace(System.out);
                }
                System.out.println(phone.screen());
            }
        }
    }

    private static void act(Phone phone, String[] word) throws Exception {
        String argument = word.length > 1 ? word[1] : "";
        String rest = word.length > 2 ? word[2] : "";
        switch (word[0]) {
            case "type": phone.type(argument, rest.replace("$PIN", phone.pins().iterator().next())); break; // $PIN: a PIN the admin gives
            case "tap": phone.tap(argument); break;
            case "longtap": phone.longTap(argument); break;
            case "back": phone.back(); break;
            case "dialog": phone.dialogButton(argument.equals("positive")); break;
            case "vpn": phone.vpn(argument.equals("grant")); break;
            case "permission": phone.permission(argument.equals("grant"), rest); break;
            case "mdm": phone.mdm(argument, rest); break;
            case "broadcast": phone.broadcast(argument); break;
            case "wait": phone.settle(Long.parseLong(argument)); break;
            case "pins": System.out.println("PINs now: " + phone.pins()); break;
            case "dns": {
                DnsMessage answer = phone.dns(argument, rest.isEmpty() ? "A" : rest.toUpperCase(), false);
                System.out.println(answer == null ? "no answer" : answer.responseCode + " " + answer.answerSection);
                break;
            }
            default: System.out.println("unknown action: " + word[0]);
        }
    }
}
