/*
 * Loads a semicolon-separated station table from a classpath resource into one static map, keyed
 * by station name, when the class is first initialized, so every static lookup reads that same
 * map. Callers can list all stations, look one up by exact name, or pick the station nearest to
 * given coordinates using the haversine great-circle distance on a sphere of radius 6371 km. Each
 * station also stores a timezone for INSEL, derived from its UTC offset.
 */
package eu.weldanor.weather.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Logger;

public class WeatherStation {
    private static final Logger LOGGER = Logger.getLogger(WeatherStation.class.getName());

    public String name;
    public String country;
    public Double latitude;
    public Double longitude;
    public Float timezone;
    public Float inselTimezone;

    /**
     * Keyed by the first CSV column, so a later row with the same name replaces an earlier one.
     */
    private static HashMap<String, WeatherStation> allStations; // global list of all stations

    static {
        importAllStations();
    }

    WeatherStation(String name, String country, Double latitude, Double longitude, Float timezone) {
        this.name = name;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.timezone = timezone;
        // Maps the UTC offset onto 0..24 for INSEL, for example 1 gives 23, 0 gives 0 (24 % 24),
        // and -5 gives 29 % 24 = 5.
        this.inselTimezone = (24-timezone)%24; // conversion to the local time on INSEL
    }

    public static Collection<WeatherStation> all() throws IOException {
        return allStations.values();
    }

    private static void importAllStations( ) {
        allStations = new HashMap<>();
        // Without a leading slash, the name resolves relative to this class's package directory.
        InputStream inStream = WeatherStation.class.getResourceAsStream("inseldb/weather_stations.csv");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inStream))) {
            String sCurrentLine;
            while ((sCurrentLine = br.readLine()) != null) {
                // Uses columns 0 (name), 1 (country), 3 (latitude), 4 (longitude) and 7 (offset):
                // "UTC+2" becomes "+2" and then 2.0.
                String[] values = sCurrentLine.split(";");
                allStations.put(
                    values[0],
                    new WeatherStation(values[0], values[1],
                        Double.parseDouble(values[3]), Double.parseDouble(values[4]),
                        Float.parseFloat(values[7].replace("UTC","").replace("GMT",""))
                    )
                );
            }
        } catch (Exception ex) {
            // A bad row or read failure ends the import there: rows read before it stay in the
            // map, and the error is only logged.
            Logger.getLogger("InselWeatherStation").severe("Error while importing INSEL weather stations : " + ex.getMessage());
        }
    }

    public static WeatherStation findByName(String name) throws IOException {return allStations.get(name);}

    public static WeatherStation findNearest(Double latitude, Double longitude) throws IOException {
        // 1E16 km exceeds any distance on Earth, so the first station sets the minimum; with
        // strict < a tie keeps the station met first in map order.
        Double minDistance = 1E16; // arbitrarily long
        WeatherStation found = null;
        for (WeatherStation ws : all()) {
            Double d = greatCircleDistance(ws.latitude, ws.longitude, latitude, longitude);
            if (d<minDistance) {
                minDistance = d;
                found = ws;
            }
        }

        LOGGER.info(String.format("Nearest weather station in INSELDB is '%s / %s' (%.1f km).",
            found.name, found.country, minDistance));
        return found;
    }

    public static Double greatCircleDistance(Double latitude1, Double longitude1, Double latitude2, Double longitude2) {
        int earthRadius = 6371; // km
        double latDistance = Math.toRadians(latitude2 - latitude1);
        double lonDistance = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
            + Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2))
            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // c is the central angle in radians: a 1 degree latitude difference on one meridian gives
        // about 0.01745 rad, times 6371, about 111.2 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }
}
