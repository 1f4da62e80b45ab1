package com.zensario.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PushService extends Service {

    private static final long STEADY_MS = 60_000;
    private static final long MAX_BACKOFF_MS = 300_000;
    private static final int READ_TIMEOUT_MS = 150_000;
    // The link counts as dead only after three steady windows plus slack.
    private static final long STALE_MS = 3 * STEADY_MS + 60_000;

    private static final int NOTE_LINK = 10;
    static final String ACTION_CHECK =
        "com.zensario.app.CHECK";
    private static final long CHECK_EVERY_MS = 10 * 60_000;

    private static volatile PushService live;
    private static final int GO_ON = 0, STOP = 1, WAIT = 2;

    private volatile boolean running = false;
    private Thread worker;
    // The link currently open, kept so stop or freshness can cut it from
    // another thread and free the waiting reader.
    private volatile HttpURLConnection current;
    private ConnectivityManager.NetworkCallback networkCallback;

    // Guards the retry sleep; hurried cuts it short.
    private final Object pause = new Object();
    private boolean hurried;
    // Bounded wake lock held while a reconnect is pending; released once an event is handled.
    private PowerManager.WakeLock linkLock;
    // Held briefly, with a timeout, while one event is handled.
    private PowerManager.WakeLock alertLock;
    private volatile long lastSign;

    static boolean declared(Context ctx) {
        try {
            ctx.getPackageManager().getServiceInfo(new ComponentName(ctx, PushService.class), 0);
            return true;
        } catch (Exception e) { return false; }
    }

    // Starts, stops or revives the service to match session, setting and
    // notification permission.
    static void sync(Context ctx) {
        ctx = ctx.getApplicationContext();
        try {
            if (!declared(ctx)) return;
            boolean need = !Site.session(ctx).isEmpty() && Site.instant(ctx) && Notifier.allowed(ctx);
            Intent i = new Intent(ctx, PushService.class);
            PushService svc = live;
            if (!need) {
                if (svc != null) ctx.stopService(i);
            } else if (svc != null) {
                svc.reviveIfStale();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the service must call startForeground soon after this, which
                // onCreate does.
                ctx.startForegroundService(i);
            } else {
                ctx.startService(i);
            }
        } catch (Exception e) { /* failed checks are never fatal */ }
    }

    @Override public void onCreate() {
        super.onCreate();
        try {
            // From Q the foreground type must be given here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_LINK, Notifier.link(this), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(NOTE_LINK, Notifier.link(this));
        } catch (Exception denied) { stopSelf(); return; }
        // Set only after startForeground succeeds, so onStartCommand can tell whether this
        // instance failed and stopped itself.
        live = this;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                linkLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zensario:link");
                // With counting off, repeated acquires don't stack, and one release always frees
                // the lock.
                linkLock.setReferenceCounted(false);
                alertLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zensario:alert");
                alertLock.setReferenceCounted(false);
            }
        } catch (Exception ignored) { /* the link still works without it */ }
        watchNetwork();
        // Arms the periodic health check.
        alarm(true);
    }

    @Override public int onStartCommand(Intent i, int f, int id) {
        // This instance failed foreground start, or the session ended before start.
        if (live != this || Site.session(this).isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        synchronized (this) {
            if (worker == null || !worker.isAlive()) {
                running=true;
                worker=new Thread(new Runnable(){public void run(){listen();}},"push");
                worker.start();
            }
        }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i){return null;}

    @Override public void onDestroy(){
        running=false;
        // Only the live instance cancels the shared alarm.
        if (live==this){ live=null; alarm(false); }
        if (networkCallback != null) {
            try {
                ConnectivityManager c = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (c != null) c.unregisterNetworkCallback(networkCallback);
            } catch (Exception ignored) {}
            networkCallback = null;
        }
        cut();
        release(linkLock);
        release(alertLock);
        super.onDestroy();
    }

    private void listen(){
        long backoff=2000;int notFound=0;
        while(running){
            String session=Site.session(this);
            if(session.isEmpty()) break;
            // A hurry that arrived before this attempt is dropped, since this attempt is already
            // the reconnect. A hurry that arrives during it makes the next sleep return at once.
            synchronized (pause) { hurried = false; }
            // Reset before connecting so that reviveIfStale measures silence from this attempt,
            // not from the last line of a previous link.
            HttpURLConnection con=null;boolean sawEvent=false,asked=false,denied=false;long connected=0;lastSign=SystemClock.elapsedRealtime();
            try{
                con=(HttpURLConnection)new URL(Site.origin(this)+"/api/app/stream?as="+(Site.admin(this)?"staff":"customer")).openConnection();
                con.setConnectTimeout(20000);
                // Redirects are not followed, so a redirect arrives as a non-200 code and falls
                // through to the backoff.
                con.setReadTimeout(READ_TIMEOUT_MS);con.setUseCaches(false);con.setInstanceFollowRedirects(false);
                con.setRequestProperty("Cookie",session);con.setRequestProperty("Accept","application/x-ndjson");
                // No compression is requested so that each line can be read as soon as it arrives.
                con.setRequestProperty("Accept-Encoding","identity");con.setRequestProperty("User-Agent",Site.agent(this)+" (stream)");
                current=con;
                int code=con.getResponseCode();
                // The rejected cookie is recorded and the loop ends without retrying.
                if(code==401){ forget(session); denied=true; break; }
                // Three 404s disable the instant setting and end the service. Only a 200 resets
                // the count, so 404s separated by other failures still add up.
                if(code==404&&++notFound>=3){ Site.prefs(this).edit().putBoolean(Site.KEY_INSTANT,false).apply(); denied=true; break; }
                if(code==200){
                    notFound=0; // an accepted stream clears the not-found count
                    connected=SystemClock.elapsedRealtime();lastSign=connected;
                    BufferedReader r=new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF-8"));
                    String ln;
                    while(running&&(ln=r.readLine())!=null){
                        lastSign=SystemClock.elapsedRealtime();
                        if(ln.trim().isEmpty()) continue;
                        sawEvent=true;
                        int act=onLine(ln,session);
                        // linkLock is released after every line, including lines that end the
                        // stream.
                        release(linkLock); // event handled: let the CPU doze again until the next event
                        if(act==STOP){denied=true;break;}
                        if(act==WAIT){asked=true;break;}
                    }
                }
            }catch(Throwable e){
                // Broad on purpose: errors and network outages alike end in the retry below.
            }finally{ current=null; if(con!=null){try{con.disconnect();}catch(Exception ig){}} }
            if(denied||!running) break;
            // A pause the server asked for waits the full backoff; a link that
            // carried events for a steady window reconnects at once; anything
            // else backs off exponentially.
            boolean steady=sawEvent&&!asked&&SystemClock.elapsedRealtime()-connected>=STEADY_MS;
            // A pause the server asked for always waits the full 5 minutes and leaves the backoff
            // unchanged.
            // A hurry wakes the sleep early, so it sleeps again for what is left.
            if(asked){ long end=SystemClock.elapsedRealtime()+MAX_BACKOFF_MS; for(long left=MAX_BACKOFF_MS;left>0&&running;left=end-SystemClock.elapsedRealtime()) sleep(left); continue; }
            // The link lock keeps the CPU awake for up to 30 s through the quick reconnect.
            if(steady){hold(linkLock,STEADY_MS/2); sleep(300); backoff=2000; continue;}
            // The delays run 2, 4, 8 … 256 s, then stay at the 300 s cap, because 512 s is
            // clamped.
            sleep(backoff); backoff=Math.min(backoff*2,MAX_BACKOFF_MS);
        }
        // Every exit path ends the service and frees the link lock.
        running=false;release(linkLock);stopSelf();
    }

    // Returns what the read loop must do next: continue, stop for good, or stop and back off.
    private int onLine(String ln,String session){
        // Bounded to 5 s, so a stuck handler cannot keep the CPU awake.
        hold(alertLock,5000);
        try{
            JSONObject p=new JSONObject(ln);
            if(!p.optBoolean("ok",true)){
                if(!p.optBoolean("login",true)){ forget(session); return STOP; }
                return WAIT;
            }
            Notifier.handle(this,p);
            // If the instant setting was turned off meanwhile, the stream stops for good.
            return Site.instant(this)?GO_ON:STOP;
        }catch(Exception e){ return GO_ON; }
    }

    private void forget(String session){ Site.prefs(this).edit().putString(Site.KEY_DEAD,session).apply(); }

    // Returns at once if hurry() was called; the flag is consumed.
    private void sleep(long ms){
        synchronized (pause) {
            if (!hurried) {
                try { pause.wait(ms); } catch (InterruptedException ignored) {}
            }
            // The flag is consumed even after a full wait, so a late hurry cannot skip the
            // following sleep.
            hurried = false;
        }
    }

    /** Acquire a bounded wake lock; a thread can never hold one forever. */
    private static void hold(PowerManager.WakeLock lock, long bounded) {
        if (lock == null) return;
        try { lock.acquire(bounded); } catch (Exception ignored) {}
    }

    private static void release(PowerManager.WakeLock lock) {
        try { if (lock != null && lock.isHeld()) lock.release(); } catch (Exception ignored) {}
    }

    /** Wakes the sleeping retry loop so it reconnects now. */
    private void hurry(){
        hold(linkLock,30000);
        synchronized (pause) { hurried = true; pause.notifyAll(); }
    }

    /** Closes the open link from a separate thread. */
    private void cut(){
        final HttpURLConnection c = current;
        if (c == null) return;
        // disconnect may block on the socket, and callers include onDestroy on the main thread.
        new Thread(new Runnable() { public void run() {
            try { c.disconnect(); } catch (Throwable t) {}
        }}, "push-cut").start();
    }

    /**
     * Reconnects now if no link is open, or cuts a link that has been
     * silent for longer than STALE_MS.
     */
    void reviveIfStale(){
        if (!running) return;
        HttpURLConnection c = current;
        if (c == null) { hurry(); return; }
        if (SystemClock.elapsedRealtime() - lastSign > STALE_MS) {
            hold(linkLock, 30000);
            cut();
        }
    }

    /** Retries at once whenever an internet-capable network becomes available. */
    private void watchNetwork() {
        try {
            ConnectivityManager c = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (c == null) return;
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { hurry(); }
            };
            NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            c.registerNetworkCallback(req, networkCallback);
        } catch (Exception e) { networkCallback = null; }
    }

    private void alarm(boolean on){ schedule(this,on); }

    /** Arms or cancels the periodic check alarm. */
    static void schedule(Context ctx,boolean on){
        try{
            AlarmManager am=(AlarmManager)ctx.getSystemService(ALARM_SERVICE);
            if(am==null) return;
            // Same request code, intent and action, so cancel always matches the alarm armed
            // earlier.
            PendingIntent pi=PendingIntent.getBroadcast(ctx,0,new Intent(ctx,BootReceiver.class).setAction(ACTION_CHECK),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
            // The alarm is one-shot and fires even in idle mode. onCheck re-arms it while the
            // service is live.
            if(on) am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+CHECK_EVERY_MS,pi);
        }catch(Exception ignored){}
    }

    /** Periodic check: re-arms the alarm while the service runs, then syncs. */
    static void onCheck(Context ctx){
        // When the service is not running, sync may start it, and onCreate arms the alarm then.
        if (live != null) schedule(ctx, true);
        sync(ctx);
    }
}
