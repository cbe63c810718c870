/*
 * Stand-in for the swing analyser, a native library of the sensor's maker that can't be had here.
 * Plain Java with the members the plugin calls; every result is derived from the packets it is fed.
 *
 * A sensor packet (12 bytes) holds six big-endian int16 values: acceleration x, y, z in mg and
 * angular rate x, y, z in 0.1 deg/s, sampled every 10 ms. A watch sample gives acceleration in g
 * (fX..fZ) and angular rate in 1000 deg/s (mX..mZ).
 *
 * rawDataLoad runs a small state machine per swing club:
 *   at rest (|rate| < 10 deg/s, |a| within 0.1 g of 1 g): 10 packets -> 1001 address, 30 -> 1002 ready;
 *   ready, then moving without a swing -> 10021 ready released; 1000 packets without a swing -> 1101;
 *   ready, then |rate| above the club's start level (setTlvStart, 20 deg/s by default) -> 1006 receiving;
 *   receiving, then |a| >= 4 g -> 1010 impact; at rest again for 20 packets without impact ->
 *   1005 cancel when the peak rate stayed under 200 deg/s, else 1007 failed.
 * startAnalyzeSwing: first call (level 1) -> state 10 when at least 10 packets preceded the impact,
 * else 11 (head speed = peak rate x club length, top of backswing where the z rate changes sign); second call (level 2) -> 20 when the club turned at least 30 degrees after impact, else 21.
 * The watch's plugin reads the results as soon as rawDataLoadWatch reports 1010, so that call runs level 1 itself.
 * Club ids NO_MOTION (9001 moving / 9002 still), BUTTON (rotation about z per packet) and
 * ORIENTATION (tilt angles from gravity) only update the angles; PEDO gives 3001 for each step
 * (|a| rising above 1.3 g), PEDOTEST 3002 for every packet.
 * Settings this analysis does not use (club type, device name, practice mode, target distance,
 * limits, address angles, the result reply) are accepted and ignored.
 */
package com.lanvazo.golfinunityplugin.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwingAnalyzer {

    private static final float DT = 0.01f;

    private static final int IDLE = 0, READY = 1, SWING = 2, FINISH = 3;

    private static int phase = IDLE;
    private static int stillCount = 0, waitCount = 0;
    private static int state = 0;
    private static int level = 0;
    private static boolean stepUp = false;

    private static String clubId = "D1", handedness = "RIGHT";
    private static int devMode = 0;

    private static final Map<String, Float> paramClub = new HashMap<String, Float>();
    private static final Map<String, Float> paramBall = new HashMap<String, Float>();
    private static final Map<String, float[]> tlvStart = new HashMap<String, float[]>();

    /* samples: ax, ay, az (g), gx, gy, gz (deg/s) */
    private static float[] last = new float[6];
    private static final List<float[]> swingFrames = new ArrayList<float[]>();
    private static final List<float[]> finishFrames = new ArrayList<float[]>();
    private static int impactIndex = -1;
    private static float peakRate = 0, arc = 0, finishArc = 0, yaw = 0, rotation = 0;
    private static float[] addressTilt = new float[3];
    private static float[] shot = new float[10];
    private static float[] ball = new float[5];
    private static float[] speed = new float[3];
    private static int[] keys = {-1, -1, -1, -1};
    private static String apiLog = "";

    public SwingAnalyzer() {
    }

    public void clearFrames() {
        phase = IDLE;
        stillCount = 0;
        waitCount = 0;
        level = 0;
        impactIndex = -1;
        peakRate = 0;
        arc = 0;
        finishArc = 0;
        yaw = 0;
        swingFrames.clear();
        finishFrames.clear();
    }

    private static float[] decode(byte[] p) {
        float[] s = new float[6];
        for (int i = 0; i < 6; i++) {
            short v = (short) (((p[2 * i] & 0xFF) << 8) | (p[2 * i + 1] & 0xFF));
            s[i] = i < 3 ? v / 1000.0f : v / 10.0f;
        }
        return s;
    }

    private static float rate(float[] s) {
        return (float) Math.sqrt(s[3] * s[3] + s[4] * s[4] + s[5] * s[5]);
    }

    private static float accel(float[] s) {
        return (float) Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
    }

    private static boolean still(float[] s) {
        return rate(s) < 10.0f && Math.abs(accel(s) - 1.0f) < 0.1f;
    }

    /* incline (x axis against the horizontal), lean (rotation about x), heading (z rate integrated since clearFrames) */
    private static float[] tilt(float[] s) {
        float incl = (float) Math.toDegrees(Math.atan2(s[0], Math.sqrt(s[1] * s[1] + s[2] * s[2])));
        float lean = (float) Math.toDegrees(Math.atan2(s[1], s[2]));
        return new float[]{incl, lean, yaw};
    }

    public static int rawDataLoad(byte[] pkt12, String club, String hand, boolean dbg) {
        handedness = hand;
        return load(decode(pkt12), club);
    }

    public static int rawDataLoadWatch(String club, String hand, float mX, float mY, float mZ, float fX, float fY, float fZ) {
        handedness = hand;
        int code = load(new float[]{fX, fY, fZ, mX * 1000, mY * 1000, mZ * 1000}, club);
        if (code == 1010)
            startAnalyzeSwing(club, false);
        return code == 1006 ? 0 : code;
    }

    private static int load(float[] s, String club) {
        last = s;
        yaw += s[5] * DT;
        if ("NO_MOTION".equals(club))
            return still(s) ? 9002 : 9001;
        if ("BUTTON".equals(club)) {
            rotation = Math.abs(s[5]) < 5.0f ? 0 : s[5] * DT;
            return 0;
        }
        if ("ORIENTATION".equals(club))
            return 0;
        if ("PEDOTEST".equals(club))
            return 3002;
        if ("PEDO".equals(club)) {
            boolean up = accel(s) > 1.3f;
            boolean step = up && !stepUp;
            stepUp = up;
            return step ? 3001 : 0;
        }

        switch (phase) {
            case IDLE:
                if (++waitCount == 1000)
                    return 1101;
                stillCount = still(s) ? stillCount + 1 : 0;
                if (stillCount == 10)
                    return 1001;
                if (stillCount == 30) {
                    phase = READY;
                    addressTilt = tilt(s);
                    return 1002;
                }
                return 0;
            case READY:
                if (++waitCount == 1000)
                    return 1101;
                float[] start = tlvStart.get(club);
                if (rate(s) > (start == null ? 20.0f : start[1])) {
                    phase = SWING;
                    waitCount = 0;
                    swingFrames.clear();
                    swingFrames.add(s);
                    peakRate = rate(s);
                    arc = rate(s) * DT;
                    stillCount = 0;
                    return 1006;
                }
                if (!still(s)) {
                    phase = IDLE;
                    stillCount = 0;
                    return 10021;
                }
                return 0;
            case SWING:
                swingFrames.add(s);
                peakRate = Math.max(peakRate, rate(s));
                arc += rate(s) * DT;
                if (accel(s) >= 4.0f) {
                    phase = FINISH;
                    impactIndex = swingFrames.size() - 1;
                    finishFrames.clear();
                    finishArc = 0;
                    return 1010;
                }
                stillCount = still(s) ? stillCount + 1 : 0;
                if (stillCount >= 20) {
                    phase = IDLE;
                    stillCount = 0;
                    return peakRate < 200.0f ? 1005 : 1007;
                }
                return 0;
            default:
                finishFrames.add(s);
                finishArc += rate(s) * DT;
                return 0;
        }
    }

    private static float clubLength(String club) {
        if (club.startsWith("D")) return 1.15f;
        if (club.startsWith("W")) return 1.07f;
        if (club.startsWith("I")) return 0.95f;
        if (club.equals("PT")) return 0.85f;
        return 0.90f;
    }

    private static float loft(String club) {
        if (club.startsWith("D")) return 10.5f;
        if (club.startsWith("W")) return 15.0f + 2.0f * (club.charAt(1) - '3');
        if (club.startsWith("I")) return 20.0f + 4.0f * (club.charAt(1) - '3');
        if (club.equals("PT")) return 3.0f;
        return 46.0f;
    }

    /* a + b v + c v^2 + d v^3 with the four named coefficients, or dflt x v when none is set */
    private static float poly(Map<String, Float> params, String club, String kind, float v, float dflt) {
        float a = get(params, club, "coefA" + kind), b = get(params, club, "coefB" + kind);
        float c = get(params, club, "coefC" + kind), d = get(params, club, "coefD" + kind);
        if (a == 0 && b == 0 && c == 0 && d == 0)
            return dflt * v;
        return a + b * v + c * v * v + d * v * v * v;
    }

    private static float get(Map<String, Float> params, String club, String name) {
        Float v = params.get(club + "/" + name);
        return v == null ? 0 : v;
    }

    public static void startAnalyzeSwing(String club, boolean dbg) {
        level++;
        if (level == 1) {
            if (impactIndex < 10) {
                state = 11;
                return;
            }
            float dir = Math.signum(swingFrames.get(0)[5]);
            int top = -1, peak = 0;
            for (int i = 1; i < impactIndex; i++) {
                if (top < 0 && Math.signum(swingFrames.get(i)[5]) != dir)
                    top = i;
                if (rate(swingFrames.get(i)) > rate(swingFrames.get(peak)))
                    peak = i;
            }
            if (top < 0)
                top = impactIndex / 2;
            float[] pre = swingFrames.get(impactIndex - 1), pk = swingFrames.get(peak);
            float[] preTilt = tilt(pre);
            float length = clubLength(club);
            float turn = (float) Math.toRadians(Math.abs(pk[5])) * length;
            float wrist = (float) Math.toRadians(Math.sqrt(pk[3] * pk[3] + pk[4] * pk[4])) * length;
            float head = turn + wrist;
            float backT = top * DT, downT = (impactIndex - top) * DT;
            float face = preTilt[1] - addressTilt[1];
            float attack = preTilt[0] - addressTilt[0];
            float path = (float) Math.toDegrees(Math.atan2(pre[4], Math.max(1.0f, Math.abs(pre[5]))));
            float backTop = 0;
            for (int i = 0; i < top; i++)
                backTop += rate(swingFrames.get(i)) * DT;
            shot = new float[]{turn, wrist, face, attack, path, downT > 0 ? backT / downT : 0,
                    backTop, backT, downT, handedness.startsWith("L") ? 2 : 1};
            speed = new float[]{head, arc / Math.max(1, impactIndex), arc / ((impactIndex + 1) * DT)};
            float ballSpeed = poly(paramBall, club, "BSpeed__", head, 1.45f);
            float launch = loft(club) * 0.75f + attack;
            ball = new float[]{ballSpeed, ballSpeed * loft(club) * 4.0f, (face - path) * 100.0f,
                    launch, face * 0.85f + path * 0.15f};
            keys = new int[]{0, top, impactIndex, impactIndex};
            state = 10;
        } else {
            keys[3] = impactIndex + finishFrames.size();
            state = finishArc >= 30.0f ? 20 : 21;
        }
        apiLog = "club " + club + ", level " + level + ", state " + state;
    }

    public static int getStateOfAnalyser() { return state; }

    public static void setStateOfAnalyser(int s) { state = s; }

    public static int[] getReady() {
        return new int[]{Math.round(addressTilt[0]), Math.round(addressTilt[1]), Math.round(90 - Math.abs(addressTilt[0]))};
    }

    public static int[] getAddressing() {
        float[] t = tilt(last);
        return new int[]{Math.round(t[0]), Math.round(t[1]), Math.round(90 - Math.abs(t[0]))};
    }

    public static int[] getKeyPositions() { return keys.clone(); }

    public static float getHeadArc() { return phase == SWING ? arc : 0; }

    public static float getArcAngle() { return phase == SWING || phase == FINISH ? arc : 0; }

    public static float getSwingArc() { return getArcAngle(); }

    public static float getPreAddrAngle() { return tilt(last)[0]; }

    public static float getRotationAngle() { return rotation; }

    public static float[] getArcXYZ() {
        float r = clubLength(clubId);
        double a = Math.toRadians(getArcAngle());
        return new float[]{(float) (r * Math.sin(a)), (float) (r * (1 - Math.cos(a))), 0};
    }

    public static float[] getArcDEG() { return tilt(last); }

    public static float[] getOrientationAngle() { return tilt(last); }

    public static float[] getRotationMagn() {
        return new float[]{Math.abs(last[3]), Math.abs(last[4]), Math.abs(last[5])};
    }

    public static float[] getDataDeviceTest() {
        float[] out = new float[12];
        System.arraycopy(last, 0, out, 0, 6);
        List<float[]> frames = finishFrames.isEmpty() ? swingFrames : finishFrames;
        for (int k = 0; k < 6; k++) {
            float mean = 0, var = 0;
            for (float[] f : frames) mean += f[k] / frames.size();
            for (float[] f : frames) var += (f[k] - mean) * (f[k] - mean) / frames.size();
            out[6 + k] = (float) Math.sqrt(var);
        }
        return out;
    }

    public static float[] getShotResultData() { return shot.clone(); }

    public static float[] getShotResultDataByType(String type) {
        float[] r = shot.clone();
        r[0] = poly(paramClub, clubId, "R".equals(type) ? "RlClub__" : "TrClub__", r[0], 1.0f);
        return r;
    }

    public static float[] getShotSpeedData() { return speed.clone(); }

    public static float[] getBallResultData() { return ball.clone(); }

    private static List<float[]> allFrames() {
        List<float[]> all = new ArrayList<float[]>(swingFrames);
        all.addAll(finishFrames);
        return all;
    }

    private static float[] perFrame(int what) {
        List<float[]> all = allFrames();
        float[] out = new float[all.size() * (what == 0 ? 3 : 1)];
        float sum = 0;
        for (int i = 0; i < all.size(); i++) {
            float[] f = all.get(i);
            sum += rate(f) * DT;
            if (what == 0) {
                out[3 * i] = f[3] * DT;
                out[3 * i + 1] = f[4] * DT;
                out[3 * i + 2] = f[5] * DT;
            } else {
                out[i] = what == 1 ? rate(f) : what == 2 ? sum : tilt(f)[1];
            }
        }
        return out;
    }

    public static float[] getShotQuaternionPositions() {
        float[] angles = perFrame(0);
        float[] q = new float[angles.length / 3 * 4];
        for (int i = 0; i < angles.length / 3; i++) {
            double ax = Math.toRadians(angles[3 * i]), ay = Math.toRadians(angles[3 * i + 1]), az = Math.toRadians(angles[3 * i + 2]);
            double th = Math.sqrt(ax * ax + ay * ay + az * az);
            double k = th == 0 ? 0 : Math.sin(th / 2) / th;
            q[4 * i] = (float) Math.cos(th / 2);
            q[4 * i + 1] = (float) (ax * k);
            q[4 * i + 2] = (float) (ay * k);
            q[4 * i + 3] = (float) (az * k);
        }
        return q;
    }

    public static float[] getShotBothPositions() { return perFrame(0); }

    public static float[] getShotMotionMagnitude() { return perFrame(1); }

    public static float[] getShotArcAngle() { return perFrame(2); }

    public static float[] getShotRotation() { return perFrame(3); }

    /* per packet of the shot: index, raw accel, low-passed accel, raw rate, low-passed rate */
    public static float[] getShotFrameLog() {
        List<float[]> all = allFrames();
        float[] out = new float[all.size() * 13];
        float[] f = all.isEmpty() ? null : all.get(0).clone();
        for (int i = 0; i < all.size(); i++) {
            float[] s = all.get(i);
            out[13 * i] = i;
            for (int k = 0; k < 6; k++) {
                f[k] += 0.25f * (s[k] - f[k]);
                out[13 * i + 1 + (k / 3) * 6 + k % 3] = s[k];
                out[13 * i + 4 + (k / 3) * 6 + k % 3] = f[k];
            }
        }
        return out;
    }

    /* per packet of the shot: index, accel x, y, z, rate x, y, z */
    public static float[] getRawData() {
        List<float[]> all = allFrames();
        float[] out = new float[all.size() * 7];
        for (int i = 0; i < all.size(); i++) {
            out[7 * i] = i;
            System.arraycopy(all.get(i), 0, out, 7 * i + 1, 6);
        }
        return out;
    }

    public static float[] getPcktDevMode() { return last.clone(); }

    public static float[][] getDataDevMode() {
        List<float[]> all = allFrames();
        return all.toArray(new float[all.size()][]);
    }

    public static String getAPILogNative() { return apiLog; }

    public static void replyResult(int result) { }

    public static void setClubId(String id) { clubId = id; }

    public static void setClubType(String type) { }

    public static void setHandedness(String hand) { handedness = hand; }

    public static void setDeviceName(String name) { }

    public static void setPracticeMode(boolean practice) { }

    public static void setTargetDistance(float distance) { }

    public static void setTlvStart(String club, float a, float b) { tlvStart.put(club, new float[]{a, b}); }

    public static void setTlvLimit(String club, float limit) { }

    public static void setAddressAngle(String kind, int angle, int tolerance) { }

    /** Built-in set: identity club curves and ball speed = 1.45 x head speed, for every club used. */
    public static void setParamLCL(String set) {
        for (String club : new String[]{"D1", "W3", "W5", "I3", "I4", "I5", "I6", "I7", "I8", "I9", "PW", "AW", "SW", "PT"}) {
            for (String kind : new String[]{"TrClub__", "TrClub1_", "RlClub__", "RlClub1_"}) {
                if (get(paramClub, club, "coefB" + kind) == 0)
                    paramClub.put(club + "/coefB" + kind, 1.0f);
            }
            if (get(paramBall, club, "coefBBSpeed__") == 0)
                paramBall.put(club + "/coefBBSpeed__", 1.45f);
        }
    }

    public static void setParamClub(String club, int id, float value, String desc) { paramClub.put(club + "/" + desc, value); }

    public static void setParamBall(String club, int id, float value, String desc) { paramBall.put(club + "/" + desc, value); }

    public static float getParamClub(String club, String name) { return get(paramClub, club, name); }

    public static float getParamBall(String club, String name) { return get(paramBall, club, name); }

    public static void setDevMode(int mode, String msg) { devMode = mode; }

    public static void logDevMode() {
        apiLog = "dev mode " + devMode + ", frames " + allFrames().size();
    }
}
