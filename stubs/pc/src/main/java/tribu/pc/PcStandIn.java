/*
 * STAND-IN for the PC program that the phone app pairs with: a host that this project does not
 * hold. It serves, on 127.0.0.1, the HTTP API and WebSockets that the app calls (see
 * ../shared/PROJET.md), does their real work with files in its folder, prints what the phone
 * sends, and sends the PC's commands typed on its standard input. Not the real PC program.
 */
package tribu.pc;

import io.javalin.Javalin;
import io.javalin.websocket.WsContext;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PcStandIn {
    /** A refusal: the HTTP status and the message sent as {"erreur": ...}. */
    static class Refus extends RuntimeException {
        final int code;
        Refus(int code, String message) { super(message); this.code = code; }
    }

    final String cle;
    final String nom;
    final Path dossier;
    Path fond;
    int seq = 0;
    int gen = 0;
    int verrouillages = 0;
    final List<JSONObject> elements = new ArrayList<>();
    final AtomicInteger commandes = new AtomicInteger();
    volatile WsContext liaison;
    final Map<String, Integer> paquets = new ConcurrentHashMap<>();

    PcStandIn(String cle, String nom, Path dossier, Path fond) {
        this.cle = cle; this.nom = nom; this.dossier = dossier; this.fond = fond;
    }

    public static void main(String[] args) throws Exception {
        int port = 8765;
        String nom = "PC de test";
        Path dossier = Path.of("pc-donnees");
        Path fond = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--dossier" -> dossier = Path.of(args[i + 1]);
                case "--nom" -> nom = args[i + 1];
                case "--fond" -> fond = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Option inconnue : " + args[i]);
            }
        }
        // La clé reste dans le dossier, comme le jumelage d'un vrai PC survit à son redémarrage.
        Files.createDirectories(dossier);
        Path fichierCle = dossier.resolve("cle");
        if (!Files.exists(fichierCle)) {
            byte[] octets = new byte[12];
            new SecureRandom().nextBytes(octets);
            Files.writeString(fichierCle, HexFormat.of().formatHex(octets));
        }
        PcStandIn pc = new PcStandIn(Files.readString(fichierCle).trim(), nom, dossier, fond);
        Files.createDirectories(dossier.resolve("recus"));
        Files.createDirectories(dossier.resolve("flux"));
        pc.serveur().start("127.0.0.1", port);
        System.out.println("Adresse de jumelage : http://127.0.0.1:" + port + "/#k=" + pc.cle);
        System.out.println("Tape « aide » pour les commandes.");
        pc.console();
    }

    Javalin serveur() {
        Javalin app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.jetty.modifyWebSocketServletFactory(f -> {
                f.setMaxTextMessageSize(64L << 20);
                f.setMaxBinaryMessageSize(64L << 20);
                f.setIdleTimeout(Duration.ofMinutes(5));
            });
        });
        app.exception(Refus.class, (e, ctx) ->
            ctx.status(e.code).contentType("application/json")
                .result(new JSONObject().put("erreur", e.getMessage()).toString()));
        app.before("/api/m/*", ctx -> {
            if (!cle.equals(ctx.header("X-Tribu-Cle")))
                throw new Refus(403, "Clé refusée : relie à nouveau le téléphone.");
        });
        app.get("/api/m/etat", ctx -> {
            int depuis = Integer.parseInt(ctx.queryParamAsClass("depuis", String.class).getOrDefault("0"));
            JSONArray nouveaux = new JSONArray();
            synchronized (this) {
                for (JSONObject e : elements) if (e.getInt("seq") > depuis) nouveaux.put(e);
                ctx.contentType("application/json").result(new JSONObject()
                    .put("nom_pc", nom).put("seq", seq).put("gen", gen)
                    .put("elements", nouveaux).put("pc", machine()).toString());
            }
        });
        app.post("/api/m/effacer", ctx -> {
            JSONObject corps = new JSONObject(ctx.body().isBlank() ? "{}" : ctx.body());
            synchronized (this) {
                if (corps.has("id")) elements.removeIf(e -> e.getInt("id") == corps.getInt("id"));
                else { elements.clear(); gen++; }
            }
            System.out.println("[http] effacer " + (corps.has("id") ? "l'échange " + corps.getInt("id") : "tout l'historique"));
            ctx.contentType("application/json").result("{}");
        });
        app.get("/api/m/fond", ctx -> {
            if (fond == null || !Files.exists(fond)) throw new Refus(404, "Aucun fond d'écran.");
            ctx.contentType("image/jpeg").result(Files.readAllBytes(fond));
        });
        app.post("/api/m/verrouiller", ctx -> {
            verrouillages++;
            System.out.println("[http] PC verrouillé à la demande de " + ctx.header("X-Tribu-Appareil")
                + " (" + verrouillages + " fois)");
            ctx.contentType("application/json").result("{}");
        });
        app.post("/api/m/texte", ctx -> {
            String texte = new JSONObject(ctx.body()).getString("texte");
            JSONObject e = ajouter("texte", "pc", "", texte, texte.length());
            System.out.println("[http] texte reçu du téléphone : " + texte);
            ctx.contentType("application/json").result(e.toString());
        });
        app.put("/api/m/envoi", ctx -> {
            String nomFichier = Path.of(ctx.queryParam("nom")).getFileName().toString();
            Path cible;
            JSONObject e;
            synchronized (this) {
                e = ajouter("fichier", "pc", nomFichier, "", 0);
                cible = fichier(e);
            }
            try (var entree = ctx.bodyInputStream()) {
                Files.copy(entree, cible, StandardCopyOption.REPLACE_EXISTING);
            }
            synchronized (this) { e.put("taille", Files.size(cible)); }
            System.out.println("[http] fichier reçu du téléphone : " + nomFichier + " (" + Files.size(cible)
                + " octets) -> " + cible);
            ctx.contentType("application/json").result(e.toString());
        });
        app.get("/api/m/fichier/{id}", ctx -> {
            int id = Integer.parseInt(ctx.pathParam("id"));
            JSONObject e;
            synchronized (this) {
                e = elements.stream().filter(x -> x.getInt("id") == id && x.getString("type").equals("fichier"))
                    .findFirst().orElseThrow(() -> new Refus(404, "Ce fichier n'existe plus sur le PC."));
            }
            Path f = fichier(e);
            ctx.disableCompression().header("Content-Length", String.valueOf(Files.size(f)));
            ctx.contentType("application/octet-stream").result(Files.newInputStream(f));
        });
        app.ws("/api/m/liaison", ws -> {
            ws.onConnect(ctx -> {
                if (!autorise(ctx)) return;
                liaison = ctx;
                System.out.println("[liaison] téléphone relié : " + ctx.header("X-Tribu-Appareil"));
            });
            ws.onMessage(ctx -> System.out.println("[liaison] " + abreger(ctx.message())));
            ws.onClose(ctx -> {
                if (liaison != null && liaison.sessionId().equals(ctx.sessionId())) liaison = null;
                System.out.println("[liaison] fermée (" + ctx.status() + ")");
            });
        });
        app.ws("/api/m/flux/{nom}", ws -> {
            ws.onConnect(ctx -> {
                if (autorise(ctx)) System.out.println("[flux " + ctx.pathParam("nom") + "] ouvert");
            });
            ws.onMessage(ctx -> System.out.println("[flux " + ctx.pathParam("nom") + "] infos " + ctx.message()));
            ws.onBinaryMessage(ctx -> paquet(ctx.pathParam("nom"), ctx.data(), ctx.offset(), ctx.length()));
            ws.onClose(ctx -> System.out.println("[flux " + ctx.pathParam("nom") + "] fermé après "
                + paquets.getOrDefault(ctx.pathParam("nom"), 0) + " paquets"));
        });
        return app;
    }

    boolean autorise(WsContext ctx) {
        if (cle.equals(ctx.header("X-Tribu-Cle"))) return true;
        System.out.println("[ws] clé refusée");
        ctx.closeSession(4003, "Clé refusée");
        return false;
    }

    /** Adds one exchange; sens is "pc" (sent by the phone) or "tel" (sent to the phone). */
    synchronized JSONObject ajouter(String type, String sens, String nomFichier, String texte, long taille) {
        seq++;
        JSONObject e = new JSONObject().put("id", seq).put("seq", seq).put("type", type).put("sens", sens)
            .put("nom", nomFichier).put("texte", texte).put("taille", taille)
            .put("date", System.currentTimeMillis());
        elements.add(e);
        return e;
    }

    Path fichier(JSONObject e) {
        return dossier.resolve("recus").resolve(e.getInt("id") + "-" + e.getString("nom"));
    }

    /** Saves a module's packets: PCM appended for sound, one JPEG file per image. */
    void paquet(String module, byte[] data, int offset, int longueur) {
        try {
            int n = paquets.merge(module, 1, Integer::sum);
            Path flux = dossier.resolve("flux");
            if (module.equals("micro")) {
                Files.write(flux.resolve("micro.pcm"), java.util.Arrays.copyOfRange(data, offset, offset + longueur),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else if (module.equals("ecran") && data[offset] == 1) {
                Files.write(flux.resolve("ecran.pcm"), java.util.Arrays.copyOfRange(data, offset + 1, offset + longueur),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                int debut = module.equals("ecran") ? offset + 1 : offset;
                Files.write(flux.resolve(String.format("%s-%05d.jpg", module, n)),
                    java.util.Arrays.copyOfRange(data, debut, offset + longueur));
            }
            if (n == 1 || n % 50 == 0) System.out.println("[flux " + module + "] " + n + " paquets reçus");
        } catch (IOException e) {
            System.out.println("[flux " + module + "] écriture impossible : " + e.getMessage());
        }
    }

    /** Battery, mains and network of this machine, read where Linux shows them. */
    JSONObject machine() {
        JSONObject m = new JSONObject();
        try (var dossiers = Files.list(Path.of("/sys/class/power_supply"))) {
            for (Path p : dossiers.toList()) {
                if (Files.exists(p.resolve("capacity")))
                    m.put("batterie", Integer.parseInt(Files.readString(p.resolve("capacity")).trim()));
                else if (Files.exists(p.resolve("online")))
                    m.put("secteur", Files.readString(p.resolve("online")).trim().equals("1"));
            }
        } catch (IOException | RuntimeException e) {
            // No power supply information on this machine: the phone shows none.
        }
        try {
            String reseau = InetAddress.getLocalHost().getHostName();
            for (NetworkInterface i : NetworkInterface.networkInterfaces().toList())
                if (i.isUp() && !i.isLoopback()) { reseau = i.getDisplayName() + " · " + reseau; break; }
            m.put("reseau", reseau);
        } catch (IOException e) {
            m.put("reseau", "");
        }
        return m;
    }

    static String abreger(String texte) {
        return texte.replaceAll("([A-Za-z0-9+/=]{120})[A-Za-z0-9+/=]+", "$1…");
    }

    void console() throws IOException {
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String ligne;
        while ((ligne = entree.readLine()) != null) {
            try {
                commande(ligne.trim());
            } catch (Exception e) {
                System.out.println("Erreur : " + e.getMessage());
            }
        }
    }

    void commande(String ligne) throws IOException {
        if (ligne.isEmpty()) return;
        if (ligne.equals("aide")) {
            System.out.println(AIDE);
        } else if (ligne.startsWith("texte ")) {
            ajouter("texte", "tel", "", ligne.substring(6), ligne.length() - 6);
            System.out.println("Texte mis dans les échanges, pour le téléphone.");
        } else if (ligne.startsWith("fichier ")) {
            Path source = Path.of(ligne.substring(8));
            JSONObject e = ajouter("fichier", "tel", source.getFileName().toString(), "", Files.size(source));
            Files.copy(source, fichier(e), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("Fichier mis dans les échanges, pour le téléphone : " + e.getString("nom"));
        } else if (ligne.startsWith("fond ")) {
            fond = Path.of(ligne.substring(5));
            System.out.println("Fond du PC : " + fond);
        } else if (ligne.startsWith("{")) {
            WsContext l = liaison;
            if (l == null) { System.out.println("Le téléphone n'est pas relié."); return; }
            JSONObject c = new JSONObject(ligne).put("id", commandes.incrementAndGet());
            l.send(c.toString());
            System.out.println("-> " + c);
        } else {
            System.out.println("Commande inconnue : tape « aide ».");
        }
    }

    static final String AIDE = """
        texte <mots>           met un texte du PC dans les échanges (le téléphone le voit reçu)
        fichier <chemin>       met un fichier du PC dans les échanges
        fond <chemin>          image servie comme fond du PC
        {"t": ...}             envoie une commande au téléphone par la liaison, par exemple :
          {"t":"notifAction","cle":"…","index":0}   {"t":"notifRepondre","cle":"…","index":0,"texte":"ok"}
          {"t":"notifEffacer","cle":"…"}   {"t":"media","action":"pause"}   {"t":"neDerangerPas","on":true}
          {"t":"sonnerie","mode":"vibreur"}   {"t":"volume","niveau":5}   {"t":"journal"}
          {"t":"appeler","numero":"0612345678"}   {"t":"repondre","accepter":false}
          {"t":"photos","depuis":0}   {"t":"miniature","photo":12}   {"t":"photo","photo":12}
          {"t":"fondTel"}   {"t":"theme","theme":"foret","accent":""}
          {"t":"smsConversations"}   {"t":"smsMessages","fil":3}   {"t":"smsEnvoyer","numero":"…","texte":"…"}
          {"t":"pilotage","action":"toucher","x":100,"y":200}   actions : glisser (x,y,x2,y2), retour, accueil, recents, ecrire (texte)
        Chaque réponse du téléphone s'affiche en [liaison] avec le même id.""";
}
