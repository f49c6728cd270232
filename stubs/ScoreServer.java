/*
 * Stand-in for the game's score server, which is not here. GET /weiqi/upload.jsp?score=N&mobileid=M
 * keeps the best score of each 11-digit mobile id and answers, in UTF-8 plain text, the score, the
 * best one kept for that id and its rank among all kept. The game's URL stays as written: the
 * emulator reaches this server through the JVM's HTTP proxy settings (see start.sh).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    private static final Map<String, Integer> best = new HashMap<String, Integer>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Serves on this machine's loopback at the port, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/weiqi/upload.jsp", ScoreServer::upload);
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        String score = null;
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("score=")) {
                score = pair.substring(6);
            } else if (pair.startsWith("mobileid=")) {
                id = pair.substring(9);
            }
        }
        int status = 200;
        String reply;
        if (score == null || !score.matches("-?\\d{1,9}") || id == null || !id.matches("\\d{11}")) {
            status = 400;
            reply = "参数错误：成绩须为整数，手机号须为11位数字";
        } else {
            int points = Integer.parseInt(score);
            synchronized (best) {
                Integer old = best.get(id);
                if (old == null || points > old) {
                    best.put(id, points);
                }
                int kept = best.get(id);
                int rank = 1;
                for (int other : best.values()) {
                    if (other > kept) {
                        rank++;
                    }
                }
                reply = "成绩" + points + "已上传\n最好成绩" + kept + "\n排名第" + rank + "名，共" + best.size() + "人";
            }
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
