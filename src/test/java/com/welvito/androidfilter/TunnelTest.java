/*
 * Runs the path from registration to filtered DNS. VendorServer is started, a client ID is fetched
 * by posting a site key straight to its register endpoint, and the ID is stored. Phone then drives
 * the UI to start the filter and grant VPN consent. An A query and an AAAA query are sent through
 * the tunnel and their answers checked, followed by the rows of the queries list.
 */
package com.welvito.androidfilter;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.welvito.androidfilter.util.preferences.Preferences;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.minidns.dnsmessage.DnsMessage;
import org.robolectric.RuntimeEnvironment;

import standin.AppRunner;
import standin.Phone;
import standin.VendorServer;

/** The filter started from the main screen answers the device's queries in the tunnel and shows them in the live feed. */
@RunWith(AppRunner.class)
public class TunnelTest {
    @Test
    public void filterAnswersIpv4AndIpv6QueriesAndFeedShowsThem() throws Exception {
        VendorServer.start();
        // Registration goes over HTTP directly rather than through the screen, and only the
        // returned id is stored, so the app opens registered.
        HttpRequest register = HttpRequest.newBuilder(URI.create("https://api.agent-service.example/v1/user_agents/register"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"user_agent\":{},\"secret_key\":\"SITEKEY1201CORPEXAMPLE01\"}")).build();
        String body = HttpClient.newHttpClient().send(register, HttpResponse.BodyHandlers.ofString()).body();
        Preferences.setClientID(RuntimeEnvironment.getApplication(), JsonParser.parseString(body).getAsJsonObject().get("id").getAsString());
        Phone phone = Phone.start();
        // Dismisses the battery notice that appears first.
        phone.dialogButton(true);
        phone.tap("start_stop_button");
        // Grants VPN consent; the queries below go through the tunnel this sets up.
        phone.vpn(true);

        DnsMessage v4 = phone.dns("www.example.com", "A", false);
        assertEquals("93.184.216.34", v4.answerSection.get(0).payloadData.toString());
        DnsMessage v6 = phone.dns("ipv6.example.com", "AAAA", true);
        assertEquals("2001:db8:0:0:0:0:0:1", v6.answerSection.get(0).payloadData.toString());

        RecyclerView feed = phone.view("queries");
        List<String> rows = new ArrayList<>();
        // Only the children currently laid out are read, so all four rows must be on screen.
        for (int i = 0; i < feed.getChildCount(); i++)
            rows.add(((TextView) feed.getChildAt(i).findViewById(R.id.text)).getText().toString());
        // Each query gives a '?' row, then a '!' row with the answer after '-->'; the fields are
        // tab-separated and the TTL is 60.
        assertEquals(List.of("?: www.example.com.\tIN\tA",
                "!: www.example.com.\tIN\tA --> www.example.com.\t60\tIN\tA\t93.184.216.34",
                "?: ipv6.example.com.\tIN\tAAAA",
                "!: ipv6.example.com.\tIN\tAAAA --> ipv6.example.com.\t60\tIN\tAAAA\t2001:db8:0:0:0:0:0:1"), rows);
    }
}
