/*
 * Base for network-controlled TVs: subclasses implement connect, key and close, and report
 * progress through state and fail, which set st and forward it to the Events callback. Optional
 * features throw by default, except scroll, which falls back to arrow keys.
 */
package com.brilatia.app;

/** Connexion générique à une télé pilotée par le réseau. */
abstract class TvrLink {

    interface Events {
        void state(TvrLink link, String state, String message);
        void secret(TvrLink link, String secret);
    }

    final String kind;
    final String host;
    final Events ev;

    String name = "";
    String mac = "";
    String secret = "";
    volatile String st = "closed";       // closed, connecting, allow, ready, error
    volatile String why = "";            // code d'erreur, pour adapter l'aide
    volatile Exception lastErr;          // pourquoi la dernière connexion a échoué

    TvrLink(String kind, String host, Events ev) {
        this.kind = kind; this.host = host; this.ev = ev;
    }

    String id() { return kind + ":" + host; }

    void state(String s, String m) {
        // why is cleared on every ordinary state change, so unreachable only reflects codes that
        // fail has set.
        why = "";
        st = s;
        ev.state(this, s, m != null ? m : "");
    }

    void fail(Exception e) {
        // The failure code from TvrNet.why is stored in why, and the user message comes from
        // TvrNet.explain.
        lastErr = e;
        String code = TvrNet.why(e);
        st = "error";
        why = code;
        ev.state(this, "error", TvrNet.explain(code, kind, host));
    }

    boolean ready() { return "ready".equals(st); }
    boolean pointer() { return false; }
    /** Vrai si le poste ne répond pas du tout : erreur réseau, et non mauvais code. */
    boolean unreachable() {
        return "error".equals(st) && ("unreachable".equals(why) || "refused".equals(why));
    }

    abstract void connect();
    abstract void key(String key) throws Exception;
    void text(String buffer) throws Exception { throw new Exception("Cette télé ne reçoit pas le texte."); }
    void code(String digits) throws Exception { throw new Exception("Pas de code pour cette télé."); }
    void mouse(int dx, int dy) throws Exception { throw new Exception("Cette télé n'a pas de pointeur : utilisez les flèches."); }
    void click() throws Exception { throw new Exception("Cette télé n'a pas de pointeur : utilisez OK."); }
    /**
     * Negative dy maps to up; zero or positive maps to down.
     */
    void scroll(int dy) throws Exception { key(dy < 0 ? "up" : "down"); }
    abstract void close();

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }
}
