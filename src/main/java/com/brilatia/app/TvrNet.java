/*
 * Finds the phone's local Wi-Fi or Ethernet network, reads its IPv4 address and prefix, and routes
 * TCP sockets, UDP sockets and HTTP connections through it, falling back to default routing when
 * there is none. Every lookup starts from lan(), which reads the Context stored by init(), so
 * init() must run first; each call queries ConnectivityManager again instead of caching. why()
 * sorts a connection exception into refused, denied, tls or unreachable, and explain() turns that
 * reason, the brand and the TV's IP into an instruction for the user.
 */
package com.brilatia.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;

/*
 * Réseau local Wi-Fi / Ethernet : trouver ce réseau, y lier les sockets et
 * les connexions HTTP, et diagnostiquer les échecs de connexion à la télé.
 */
final class TvrNet {

    /**
     * Volatile so that a value set by init() is seen by network threads. While it is null, lan()
     * fails inside its try and returns null, and callers then treat the phone as off the LAN.
     */
    private static volatile Context ctx;

    static void init(Context c) {
        // Keeps the application context, so a shorter-lived context passed in is not held by this
        // static field.
        ctx = c.getApplicationContext();
    }

    /* =======================================================================
     *  Le réseau local Wi-Fi / Ethernet (jamais un VPN).
     *  Le premier réseau Wi-Fi trouvé l'emporte ; à défaut, l'Ethernet.
     * ======================================================================= */
    static Network lan() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return null;
            Network ethernet = null;
            // A Wi-Fi network returns at once and so beats an Ethernet one listed earlier. When
            // there are several Ethernet networks, the last one seen is kept. VPN networks are
            // skipped even if they also report Wi-Fi.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c == null || c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))          return n;
                if (c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))      ethernet = n;
            }
            return ethernet;
        } catch (Exception e) {
            return null;
        }
    }

    /* IP + préfixe IPv4 de ce réseau (ex. 192.168.0.244/24). */
    static String[] me() {
        try {
            Network net = lan();
            if (net == null) return null;
            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(net);
            if (lp == null) return null;
            for (LinkAddress la : lp.getLinkAddresses()) {
                InetAddress a = la.getAddress();
                if (a instanceof Inet4Address) {
                    return new String[]{a.getHostAddress(), String.valueOf(la.getPrefixLength())};
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    static boolean onLan() { return lan() != null; }

    /* La télé est-elle dans le même sous-réseau IPv4 que le téléphone ? */
    static boolean sameSubnet(String tvIp) {
        String[] mine = me();
        if (mine == null) return true;   // impossible d'affirmer qu'elles diffèrent
        try {
            int prefix = Integer.parseInt(mine[1]);
            // A prefix outside 1..32, or any parse failure, also answers true, so a different
            // subnet is only reported when it is proven.
            if (prefix <= 0 || prefix > 32) return true;
            int mask = (prefix == 32) ? 0xFFFFFFFF : (0xFFFFFFFF << (32 - prefix));
            return (v4(mine[0]) & mask) == (v4(tvIp) & mask);
        } catch (Exception e) {
            return true;
        }
    }

    static int v4(String ip) {
        String[] p = ip.split("\\.");
        return (Integer.parseInt(p[0]) << 24) | (Integer.parseInt(p[1]) << 16)
             | (Integer.parseInt(p[2]) << 8)  |  Integer.parseInt(p[3]);
    }

    /* IP du téléphone sur le réseau local. */
    static String myIp() {
        String[] a = me();
        return a == null ? "" : a[0];
    }

    /* Un socket TCP attaché au réseau local. */
    static Socket socket() {
        Network net = lan();
        if (net != null) {
            // The network's socket factory ties the new socket to the LAN. Without a LAN, or on
            // failure, a plain socket uses default routing.
            try { return net.getSocketFactory().createSocket(); } catch (Exception ignored) {}
        }
        return new Socket();
    }

    /* Un socket UDP forcé sur le réseau local (API 22+). */
    static void bind(DatagramSocket sock) {
        Network net = lan();
        // Network.bindSocket(DatagramSocket) exists from API 22. On older devices, or if binding
        // fails, the socket keeps default routing.
        if (net != null && Build.VERSION.SDK_INT >= 22) {
            try { net.bindSocket(sock); } catch (Exception ignored) {}
        }
    }

    /* Une connexion HTTP passée par le réseau local — à défaut, une
     * connexion ordinaire. */
    static java.net.HttpURLConnection http(String url) throws Exception {
        Network net = lan();
        if (net != null) {
            // If the LAN-bound open throws, the URL is opened normally, so a malformed URL throws
            // from that fallback to the caller.
            try { return (java.net.HttpURLConnection) net.openConnection(new java.net.URL(url)); }
            catch (Exception ignored) {}
        }
        return (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    }

    /* =======================================================================
     *  Diagnostic : pourquoi la connexion a échoué.
     * ======================================================================= */
    static String why(Exception e) {
        // Joins the message, the class name and the cause's message into one searchable string. A
        // null message becomes the text "null", and a null exception leaves a single space, which
        // ends in unreachable.
        String s = (e == null ? "" : String.valueOf(e.getMessage())) + " "
                 + (e == null ? "" : e.getClass().getSimpleName());
        if (e != null && e.getCause() != null) s += " " + e.getCause().getMessage();
        // Refused means the TV answered, so it is reachable. A ConnectException only counts as
        // refused when its text shows no timeout or unreachable route, because those also arrive
        // as ConnectException but mean the TV was never reached.
        if (s.contains("ECONNREFUSED") || s.contains("Connection refused")
            || (e instanceof java.net.ConnectException
                && !(s.contains("timed out") || s.contains("ETIMEDOUT")
                     || s.contains("EHOSTUNREACH") || s.contains("ENETUNREACH"))))
            return "refused";                 // la télé dit non : elle est joignable
        // Tested after refused, so text that matches both reads as refused.
        if (s.contains("refus : ")) return "denied";
        // Any SSL or handshake text, including in the cause, means tls. Everything else, timeouts
        // included, falls through to unreachable.
        if (e instanceof javax.net.ssl.SSLException
            || s.contains("SSL") || s.contains("handshake")) return "tls";
        return "unreachable";
    }

    /* Ce que l'utilisateur doit faire, selon ce qu'on a constaté. */
    static String explain(String reason, String brand, String ip) {
        // No LAN is checked first, then a different subnet, and only then the reason. So a refused
        // connection still gets the Wi-Fi message if the phone has since left the LAN.
        if (!onLan()) return "Le téléphone n'est pas sur le Wi-Fi. Connectez-le au même Wi-Fi que la télé, puis touchez Réessayer."
            + " (Si la télé utilise le partage de connexion de ce téléphone, vérifiez sur la télé qu'elle y est bien connectée.)";
        if (!sameSubnet(ip))     return "La télé (" + ip + ") n'est pas sur le même réseau que le téléphone ("
            + myIp() + "). Au bureau, le Wi-Fi « invité » est souvent séparé : mettez le téléphone sur le même Wi-Fi que la télé.";
        // Brand must match exactly in lowercase. Any other value, null included, gets the generic
        // texts, and tls, unreachable, and denied for any brand but one all end in the final
        // unreachable text.
        boolean samsung = "samsung".equals(brand);
        boolean lg      = "lg".equals(brand);
        // La télé est joignable mais refuse la connexion.
        if ("refused".equals(reason)) {
            if (samsung) return "La télé est sur le réseau mais refuse la connexion. Sur la télé : Paramètres › Général › Gestionnaire de périphériques externes › Gestionnaire de connexion des appareils : activez l'accès (et « IP Remote » dans Réseau › Paramètres experts, s'il existe). Si elle vient d'être éteinte, rallumez-la avec sa télécommande une fois.";
            if (lg)      return "La télé est sur le réseau mais refuse la connexion. Sur la télé : Paramètres › Général › Appareils › Paramètres TV externes (ou Réseau) › activez « LG Connect Apps » / « Allumer via le Wi-Fi ».";
            return "La télé est sur le réseau mais refuse la connexion. Rallumez-la avec sa télécommande, puis touchez Réessayer.";
        }
        // Une Samsung a bloqué l'appareil.
        if ("denied".equals(reason) && samsung)
            return "La télé a bloqué Lestha Send. Sur la télé : Paramètres › Général › Gestionnaire de périphériques externes › Gestionnaire de connexion des appareils › Liste des appareils : autorisez Lestha Send (ou supprimez-le), puis touchez Réessayer.";
        // Injoignable.
        return "Le téléphone n'arrive pas jusqu'à la télé. Vérifiez qu'elle est allumée (pas en veille) et sur le même Wi-Fi. Si c'est bien le cas, ce Wi-Fi isole les appareils entre eux (fréquent au bureau ou à l'hôtel) : demandez à désactiver « l'isolation des clients », ou utilisez le point d'accès d'un téléphone pour la télé et le téléphone.";
    }
}
