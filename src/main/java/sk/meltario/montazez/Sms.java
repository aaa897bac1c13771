package sk.meltario.montazez;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Sms-brána — stiahne z NAS (/api/m/sms) frontu SMS, odošle ich aj bez otvorenej app
 * a výsledky pošle späť cez POST na /api/m/sms.
 * Vyžaduje zapnuté "smsBrana" v preferenciách a povolenie SEND_SMS.
 */
public class Sms {
  static boolean povolene(Context c){
    return Build.VERSION.SDK_INT < 23 || c.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
  }

  // vstupné údaje → textový opis výsledku (ok | chyba)
  static String posli(Context c, String tel, String text){
    try{
      if (tel==null || tel.replaceAll("[^0-9+]","").length()<6) return "chýba telefónne číslo";
      if (!povolene(c)) return "nepovolene";
      SmsManager sm = SmsManager.getDefault();
      ArrayList<String> casti = sm.divideMessage(text==null ? "" : text);
      String dest = tel.replaceAll("[^0-9+]","");
      if (casti.size()>1) sm.sendMultipartTextMessage(dest, null, casti, null, null);
      else sm.sendTextMessage(dest, null, text, null, null);
      return "ok";
    }catch(Exception e){ return "chyba: "+e.getMessage(); }
  }

  // obslúži frontu z NAS pri kontrole oznamov (vráti počet odoslaných OK)
  static int brana(Context c){
    if (!Siet.pr(c).getBoolean("smsBrana", false) || !povolene(c)) return 0;
    int ok = 0;
    try{
      Siet.Odp r = Siet.http(c, "GET", "/api/m/sms", null, null, "srv");
      if (r.status != 200) return 0;
      JSONArray q = new JSONObject(new String(r.telo,"UTF-8")).optJSONArray("sms");
      if (q==null || q.length()==0) return 0;
      JSONArray vys = new JSONArray(), zle = new JSONArray();
      for (int i=0;i<q.length();i++){
        JSONObject s = q.optJSONObject(i); if (s==null) continue;
        String vysl = posli(c, s.optString("tel"), s.optString("text"));
        JSONObject v = new JSONObject(); v.put("id", s.optString("id")); v.put("vysledok", vysl);
        if ("ok".equals(vysl)){ vys.put(v); ok++; } else zle.put(v);
      }
      JSONObject body = new JSONObject();
      body.put("ok", vys); body.put("zle", zle);
      Siet.http(c, "POST", "/api/m/sms", "{\"Content-Type\":\"application/json\"}", body.toString().getBytes("UTF-8"), "srv");
    }catch(Exception e){}
    return ok;
  }
}
