// Stand-ins for two hosts that cannot be had here, run from source by the wrappers beside this
// file (Java 17, no dependencies):
// - "insel MODEL" (wrapper: insel) is a plain stand-in for the INSEL simulation program. It is no
//   INSEL: it reads only the blocks of this project's two model templates (MTMLALO, GENGH, GENTA
//   and WRITE), computes their values from the simple climate formula below and writes the file
//   named by the WRITE block. A model it cannot read makes it print why and exit with 1.
// - "pvgis PORT" (wrapper: pvgis) is a small replacement of the PVGIS MRcalc web service, on
//   127.0.0.1 only (PORT 0 takes a free port, printed on start). It answers monthly irradiation
//   and temperature as csv, from the same formula, varied a little from year to year.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Stubs {

    static final double SOLAR_CONSTANT = 1367; // W/m2
    static final double CLEARNESS_INDEX = 0.5;
    static final int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("insel")) {
            try {
                runInselModel(Path.of(args[1]));
            } catch (IOException | IllegalArgumentException | IndexOutOfBoundsException e) {
                System.out.println("Cannot run model " + args[1] + ": " + e);
                System.exit(1);
            }
        } else if (args.length == 2 && args[0].equals("pvgis")) {
            servePvgis(Integer.parseInt(args[1]));
        } else {
            System.out.println("usage: Stubs insel MODEL | Stubs pvgis PORT");
            System.exit(2);
        }
    }

    // ---- climate formula shared by both stand-ins ----

    /** Declination of the sun in radians on day 1 to 365 of the year. */
    static double declination(int day) {
        return Math.toRadians(23.45) * Math.sin(2 * Math.PI * (284 + day) / 365);
    }

    /** Extraterrestrial irradiance normal to the sun's rays on a day of the year, W/m2. */
    static double extraterrestrial(int day) {
        return SOLAR_CONSTANT * (1 + 0.033 * Math.cos(2 * Math.PI * day / 365));
    }

    /**
     * Monthly mean global horizontal irradiance (W/m2): the daily extraterrestrial irradiation on
     * a horizontal plane in the middle of the month, averaged over the day, times a fixed
     * clearness index.
     */
    static double monthlyIrradiance(double latitude, int month) {
        int day = 15;
        for (int m = 1; m < month; m++) {
            day += DAYS_PER_MONTH[m - 1];
        }
        double phi = Math.toRadians(latitude);
        double delta = declination(day);
        double sunset = Math.acos(Math.max(-1, Math.min(1, -Math.tan(phi) * Math.tan(delta))));
        double dailyMean = extraterrestrial(day) / Math.PI * (Math.cos(phi) * Math.cos(delta) * Math.sin(sunset)
                + sunset * Math.sin(phi) * Math.sin(delta));
        return CLEARNESS_INDEX * Math.max(0, dailyMean);
    }

    /** Monthly mean temperature (C): colder away from the equator, coldest in January up north. */
    static double monthlyTemperature(double latitude, int month) {
        return 27 - 0.4 * Math.abs(latitude) - 0.2 * latitude * Math.cos(2 * Math.PI * (month - 1) / 12);
    }

    // ---- INSEL ----

    static void runInselModel(Path modelFile) throws IOException {
        Map<String, List<String>> parameters = new HashMap<>();
        List<String> current = null;
        for (String line : Files.readAllLines(modelFile)) {
            line = line.replaceAll("%.*", "").trim();
            if (line.startsWith("s ")) {
                current = new ArrayList<>();
                parameters.put(line.split("\\s+")[2], current);
            } else if (line.startsWith("'") && current != null) {
                current.add(line.replace("'", ""));
            } else if (!line.isEmpty() && !line.startsWith("p ") && current != null) {
                current.addAll(List.of(line.split("\\s+")));
            }
        }
        if (parameters.get("WRITE") == null || parameters.get("WRITE").isEmpty()) {
            throw new IllegalArgumentException("no WRITE block with a file name");
        }
        Path output = Path.of(parameters.get("WRITE").get(0));
        if (parameters.containsKey("MTMLALO")) {
            writeMonthlyMeans(number(parameters.get("MTMLALO"), 0), output);
        } else if (parameters.containsKey("GENGH") && parameters.containsKey("GENTA")) {
            List<String> gengh = parameters.get("GENGH");
            writeHourlyValues(number(gengh, 0), number(gengh, 1), number(gengh, 2),
                    monthlyPoints(gengh.subList(3, gengh.size())), monthlyPoints(parameters.get("GENTA")), output);
        } else {
            throw new IllegalArgumentException("no block that this stand-in knows (MTMLALO, GENGH and GENTA)");
        }
    }

    static double number(List<String> parameters, int index) {
        return Double.parseDouble(parameters.get(index));
    }

    /** Twelve "month value" points, in month order. */
    static double[] monthlyPoints(List<String> parameters) {
        if (parameters.size() != 24) {
            throw new IllegalArgumentException("expected 12 points 'month value', got " + parameters);
        }
        double[] values = new double[12];
        for (int i = 0; i < 24; i += 2) {
            values[(int) number(parameters, i) - 1] = number(parameters, i + 1);
        }
        return values;
    }

    /** MTMLALO: month, global horizontal irradiance, ambient temperature. */
    static void writeMonthlyMeans(double latitude, Path output) throws IOException {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(output))) {
            for (int m = 1; m <= 12; m++) {
                out.printf(Locale.US, "%d %.2f %.2f%n", m, monthlyIrradiance(latitude, m), monthlyTemperature(latitude, m));
            }
        }
    }

    /**
     * GENGH and GENTA: each month's irradiance spread over the hours of its days in proportion to
     * the sine of the sun's elevation in the middle of the hour, split into diffuse (Erbs) and
     * direct normal irradiance; the monthly temperature with a daily swing of zero mean.
     */
    static void writeHourlyValues(double latitude, double longitude, double timeZone, double[] monthlyIrradiance,
                                  double[] monthlyTemperature, Path output) throws IOException {
        double phi = Math.toRadians(latitude);
        double[] sinElevation = new double[8760];
        double[] monthlyWeight = new double[12];
        int[] monthOfHour = new int[8760];
        for (int h = 0, m = 0; m < 12; m++) {
            for (int end = h + 24 * DAYS_PER_MONTH[m]; h < end; h++) {
                double delta = declination(h / 24 + 1);
                double hourAngle = Math.toRadians(15 * (h % 24 + 0.5 + (longitude - 15 * timeZone) / 15 - 12));
                sinElevation[h] = Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle);
                monthOfHour[h] = m;
                monthlyWeight[m] += Math.max(0, sinElevation[h]);
            }
        }
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(output))) {
            for (int h = 0; h < 8760; h++) {
                int m = monthOfHour[h];
                double sun = sinElevation[h];
                double global = monthlyWeight[m] > 0
                        ? monthlyIrradiance[m] * 24 * DAYS_PER_MONTH[m] * Math.max(0, sun) / monthlyWeight[m] : 0;
                double diffuse = sun < 0.1 ? global : global * diffuseFraction(global / (extraterrestrial(h / 24 + 1) * sun));
                double directNormal = sun < 0.1 ? 0 : (global - diffuse) / sun;
                double temperature = monthlyTemperature[m] + 4 * Math.cos(2 * Math.PI * (h % 24 + 0.5 - 15) / 24);
                out.printf(Locale.US, "%d %.2f %.3f %.2f %.2f%n", h + 1, global, temperature, diffuse, directNormal);
            }
        }
    }

    /** Diffuse fraction of the global irradiance for an hourly clearness index (Erbs et al.). */
    static double diffuseFraction(double kt) {
        if (kt <= 0.22) {
            return 1 - 0.09 * kt;
        } else if (kt <= 0.8) {
            return 0.9511 - 0.1604 * kt + 4.388 * kt * kt - 16.638 * Math.pow(kt, 3) + 12.336 * Math.pow(kt, 4);
        }
        return 0.165;
    }

    // ---- PVGIS ----

    static void servePvgis(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v5_3/MRcalc", Stubs::answerMRcalc);
        server.start();
        System.out.println("PVGIS stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void answerMRcalc(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        try {
            double latitude = Double.parseDouble(required(query, "lat"));
            double longitude = Double.parseDouble(required(query, "lon"));
            if (latitude < -90 || latitude > 90) {
                throw new IllegalArgumentException("Latitude must be between -90 and 90");
            }
            StringBuilder csv = new StringBuilder(String.format(Locale.US,
                    "Latitude (decimal degrees):\t%.3f%nLongitude (decimal degrees):\t%.3f%n", latitude, longitude));
            csv.append("Radiation database:\tPVGIS-STANDIN\n\n\nyear\tmonth\tH(h)_m\tT2m\n");
            for (int year = 2005; year <= 2020; year++) {
                for (int m = 1; m <= 12; m++) {
                    double variation = Math.sin(7.1 * year + m);
                    double kWhPerMonth = monthlyIrradiance(latitude, m) * 24 * DAYS_PER_MONTH[m - 1] / 1000
                            * (1 + 0.05 * variation);
                    csv.append(String.format(Locale.US, "%d\t%s\t%.2f\t%.1f%n", year,
                            Month.of(m).getDisplayName(TextStyle.SHORT, Locale.ENGLISH), kWhPerMonth,
                            monthlyTemperature(latitude, m) + 0.8 * variation));
                }
            }
            csv.append("\nH(h)_m: Irradiation on horizontal plane (kWh/m2/mo)\n"
                    + "T2m: 24 hour average of temperature (degree-Celsius)\n");
            respond(exchange, 200, csv.toString());
        } catch (IllegalArgumentException e) {
            respond(exchange, 400, "{\"message\": \"" + e.getMessage() + "\", \"status\": 400}");
        }
    }

    static String required(Map<String, String> query, String name) {
        if (!query.containsKey(name)) {
            throw new IllegalArgumentException("Missing parameter: " + name);
        }
        return query.get(name);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
