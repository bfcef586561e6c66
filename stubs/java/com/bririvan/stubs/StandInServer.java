/*
 * Stand-in for the servers the SDK talks to (the ad exchange /adSDK, the heartbeat, the union
 * tracking server, the reward server), on loopback for the tests and the README's example. Point
 * the SDK at it with the system property bririvan.sdk.server (see url()). It parses each protobuf
 * request, answers from it, serves the ads' images and video, and records what it was sent.
 */
package com.bririvan.stubs;

import com.bririvan.sdk.common.proto.DMAdsApi;
import com.bririvan.sdk.common.proto.Heartbeat;
import com.bririvan.sdk.common.proto.Status;
import com.bririvan.sdk.common.proto.UnionConfig;
import com.bririvan.sdk.common.proto.UnionTracker;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class StandInServer {
    public static final String IMAGE_PATH = "/media/image.png";
    public static final String ICON_PATH = "/media/icon.png";
    public static final String VIDEO_PATH = "/media/video.mp4";

    private final HttpServer server;
    // Every request, in order of arrival: path and body.
    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    // Code ids of impressions that get a no-bid status.
    public final Set<String> noBidCodeIds = ConcurrentHashMap.newKeySet();
    public volatile Status.StatusCode heartbeatCode = Status.StatusCode.OK;
    public volatile long bidPrice = 500;

    public StandInServer() throws IOException {
        // Port 0 lets the system pick a free port, and the loopback address keeps the server off
        // other hosts; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // HttpServer sends each request to the context with the longest matching path prefix, so
        // /reward and anything under it go to handleReward instead of handle.
        server.createContext("/reward", this::handleReward);
        server.start();
    }

    /**
     * Starts a server and points the SDK at it.
     */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        System.setProperty("bririvan.sdk.server", standIn.url());
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("bririvan.sdk.server");
        server.stop(0);
    }

    /** Bodies received on a path, in order. */
    public List<byte[]> received(String path) {
        List<byte[]> result = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) {
                result.add(bodies.get(i));
            }
        }
        return result;
    }

    public List<Heartbeat.HeartbeatRequest> heartbeats() throws IOException {
        List<Heartbeat.HeartbeatRequest> result = new ArrayList<>();
        for (byte[] body : received("/heartbeat")) {
            result.add(Heartbeat.HeartbeatRequest.parseFrom(body));
        }
        return result;
    }

    /** Union trackers received on a path: /union/req, /union/bid or /union/event. */
    public List<UnionTracker.UnionTrackerRequest> trackers(String path) throws IOException {
        List<UnionTracker.UnionTrackerRequest> result = new ArrayList<>();
        for (byte[] body : received(path)) {
            result.add(UnionTracker.UnionTrackerRequest.parseFrom(body));
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            paths.add(path);
            bodies.add(body);
            byte[] answer;
            if (path.equals("/adSDK")) {
                answer = answerAds(DMAdsApi.RTBAdsRequest.parseFrom(body)).toByteArray();
            } else if (path.equals("/heartbeat")) {
                Heartbeat.HeartbeatRequest.parseFrom(body);
                answer = Heartbeat.HeartbeatResponse.newBuilder().setCode(heartbeatCode)
                        .setMsg(heartbeatCode.name()).build().toByteArray();
            } else if (path.startsWith("/union/")) {
                UnionTracker.UnionTrackerRequest.parseFrom(body);
                answer = new byte[0];
            } else if (path.equals(IMAGE_PATH) || path.equals(ICON_PATH)) {
                answer = png(path.equals(IMAGE_PATH) ? 0xFF3366CC : 0xFFCC6633);
            } else if (path.equals(VIDEO_PATH)) {
                answer = new byte[1024];
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // A length of -1 tells HttpServer that no body follows, so an empty answer, such as a
            // union tracker's, goes out as a 200 with no body.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                exchange.getResponseBody().write(answer);
            }
        } catch (Exception e) {
            // Any failure, such as a body that does not parse as the path's protobuf, gets a 400
            // with no body.
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * One seat with one ad per impression, or a no-bid status when an impression was refused.
     */
    private DMAdsApi.RTBAdsResponse answerAds(DMAdsApi.RTBAdsRequest request) {
        DMAdsApi.RTBAdsResponseInfo.Builder info = DMAdsApi.RTBAdsResponseInfo.newBuilder()
                .setDspId(UnionConfig.UnionDspId.UNION_DOMOB.getNumber());
        for (DMAdsApi.RTBAdsRequest.Impression imp : request.getImpList()) {
            if (noBidCodeIds.contains(imp.getCodeId())) {
                // One refused impression turns the whole response into a no-bid status 1 with no
                // info, even when other impressions would have bid.
                return DMAdsApi.RTBAdsResponse.newBuilder().setStatus(1).build();
            }
            DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material material = DMAdsApi.RTBAdsResponseInfo.Seat.Ad.Material.newBuilder()
                    .setAdWords("Stand-in ad for " + imp.getCodeId())
                    .setTitle("Stand-in title")
                    .setDescription("Stand-in description")
                    .addImgUrls(url() + IMAGE_PATH)
                    .setIconUrl(url() + ICON_PATH)
                    .setVideoUrl(url() + VIDEO_PATH)
                    .setVideoCover(url() + IMAGE_PATH)
                    .build();
            info.addSeat(DMAdsApi.RTBAdsResponseInfo.Seat.newBuilder().setImpId(imp.getId())
                    .addAd(DMAdsApi.RTBAdsResponseInfo.Seat.Ad.newBuilder()
                            .setMaterialId("m-" + request.getRid() + "-" + imp.getId())
                            .setBidPrice(bidPrice)
                            .setCreativeType(DMAdsApi.RTBAdsResponseInfo.Seat.Ad.CreativeType.Image)
                            .setMaterial(material)
                            .setLandingUrl(url() + "/landing")
                            .setAppName("Stand-in app")));
        }
        return DMAdsApi.RTBAdsResponse.newBuilder().setStatus(0).addInfo(info).build();
    }

    private static byte[] png(int argb) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- Own feed ----
    private volatile byte[] adsAnswer;

    /**
     * From now on answers /adSDK with these bytes instead of ads.
     */
    public void answerAdsWith(byte[] answer) {
        if (adsAnswer == null) {
            // The context is registered only on the first call. /adSDK is a longer prefix than /,
            // so from then on it wins over handle, and later calls only swap the bytes it reads.
            server.createContext("/adSDK", exchange -> {
                byte[] bytes = adsAnswer;
                paths.add(exchange.getRequestURI().getPath());
                bodies.add(exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                if (bytes.length > 0) {
                    exchange.getResponseBody().write(bytes);
                }
                exchange.close();
            });
        }
        adsAnswer = answer;
    }

    // ---- Reward video ----
    // Code ids whose reward the reward server refuses.
    public final Set<String> noRewardCodeIds = ConcurrentHashMap.newKeySet();

    /**
     * The reward server: the reward of a watched video arrived, unless its code id is refused.
     */
    private void handleReward(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(body);
            com.bririvan.sdk.common.proto.Reward.RewardRequest request =
                    com.bririvan.sdk.common.proto.Reward.RewardRequest.parseFrom(body);
            boolean refused = noRewardCodeIds.contains(request.getCodeId());
            byte[] answer = com.bririvan.sdk.common.proto.Reward.RewardResponse.newBuilder()
                    .setCode(refused ? Status.StatusCode.ERROR : Status.StatusCode.OK)
                    .setMsg(refused ? "no reward for " + request.getCodeId() : "reward for " + request.getUserId())
                    .build().toByteArray();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }
}
