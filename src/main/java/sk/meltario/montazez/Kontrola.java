package sk.meltario.montazez;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Kontrola (JobService) — beží aj keď app nebeží: z NAS stiahne nové oznamy,
 * ukáže notifikácie a obslúži SMS-bránu.
 */
public class Kontrola extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    new Thread(new Runnable(){ public void run(){
      try{
        SharedPreferences pr = Siet.pr(Kontrola.this);
        // 1) oznamy z NAS od posledného videného času
        String od = pr.getString("oznOd", "");
        if (od.length()==0){ SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US); od=f.format(new Date(System.currentTimeMillis()-3600000L)); }
        Siet.Odp r = Siet.http(Kontrola.this, "GET", "/api/m/oznamy?od=" + URLEncoder.encode(od,"UTF-8"), null, null, "srv");
        if (r.status==200){
          JSONObject o = new JSONObject(new String(r.telo, "UTF-8"));
          Oznam.ukaz(Kontrola.this, o.optJSONArray("oznamy"));
          pr.edit().putString("oznOd", o.optString("teraz", od)).apply();
        }
      }catch(Exception e){}
      // 2) SMS-brána (má vlastné try/catch)
      Sms.brana(Kontrola.this);
      jobFinished(params, false);
    }}).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters p){ return true; }
}
