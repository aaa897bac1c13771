/*
 * Tests how Siet picks a server address. A dead home address is skipped and the address that
 * answered is remembered in nasPosl, both by http and by dostupna. With no address, the result has
 * status 0 and an error text. norm normalizes a typed address. In "nb" mode, an address list from
 * par is tried alongside serverUrl.
 */
package sk.meltario.montazez;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;

import java.net.ServerSocket;

import nas.Nas;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SietTest {
  Application c = RuntimeEnvironment.getApplication();
  SharedPreferences pr = Siet.pr(c);
  Nas nas;
  String mrtva, ziva;

  @Before public void start() throws Exception{
    nas = new Nas(new JSONObject(), 0); ziva = "http://" + nas.adresa();
    // Binding to port 0 and closing at once yields a local port with nothing listening, which
    // serves as the dead address.
    try(ServerSocket s = new ServerSocket(0)){ mrtva = "http://127.0.0.1:" + s.getLocalPort(); }
  }
  @After public void stop(){ nas.stop(); }

  @Test public void preskociMrtvuAdresu(){
    // nasDoma points at the dead port, so the request must fall through to serverUrl.
    pr.edit().putString("nasDoma", mrtva).putString("serverUrl", nas.adresa()).commit();
    assertEquals(200, Siet.http(c, "GET", "/api/status", null, null, "srv").status);
    assertEquals(ziva, pr.getString("nasPosl", ""));
    // With nasPosl cleared, dostupna must find the live address again by itself and store it.
    pr.edit().remove("nasPosl").commit();
    assertEquals(ziva, Siet.dostupna(c));
    assertEquals(ziva, pr.getString("nasPosl", ""));
  }

  @Test public void bezAdresy(){
    Siet.Odp r = Siet.http(c, "GET", "/api/status", null, null, "srv");
    assertEquals(0, r.status);
    assertEquals("nie je zadaná adresa NAS", r.info);
    // norm trims the spaces, drops the trailing slash, and adds the http scheme and port 8090.
    assertEquals("http://nas.doma:8090", Siet.norm(" nas.doma/ "));
  }

  @Test public void serverUrlNieJeNbAdresa(){
    // The only listed address is dead, so serverUrl answers. That address is remembered in
    // nasPosl, while nbPosl stays empty.
    pr.edit().putString("par", "{\"adresy\":[\"" + mrtva + "\"]}").putString("serverUrl", nas.adresa()).commit();
    assertEquals(200, Siet.http(c, "GET", "/api/status", null, null, "nb").status);
    assertEquals(ziva, pr.getString("nasPosl", ""));
    assertEquals("", pr.getString("nbPosl", ""));
  }
}
