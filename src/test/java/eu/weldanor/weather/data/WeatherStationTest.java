/*
 * Checks the built-in list of weather stations: exact, case-sensitive lookup by name, the nearest
 * station to a pair of coordinates with its time zone, and great-circle distance. It also checks
 * two things about a WeatherDataSet: without a name it takes the nearest station's name and time
 * zone, and its location name is reduced for use in file names.
 */
package eu.weldanor.weather.data;

import org.junit.jupiter.api.Test;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WeatherStationTest {

    @Test
    void findsStations() throws IOException {
        // Only a lower bound on the list size is checked, so stations can be added without
        // touching this test.
        assertTrue(WeatherStation.all().size() >= 30);
        assertEquals("Stuttgart", WeatherStation.findNearest(48.7, 9.1).name);
        WeatherStation sydney = WeatherStation.findNearest(-33.5, 151.0);
        assertEquals("Sydney", sydney.name);
        assertEquals(10f, sydney.timezone);
        assertEquals(-5f, WeatherStation.findByName("New York").timezone);
        assertNull(WeatherStation.findByName("new york"));
        // One degree of latitude along a meridian is about 111.2 km, so the distance is in
        // kilometres.
        assertEquals(111.2, WeatherStation.greatCircleDistance(48.0, 9.0, 49.0, 9.0), 0.05);
    }

    @Test
    void dataSetFallsBackOnTheNearestStation() throws IOException {
        WeatherDataSet unnamed = new WeatherDataSet(null, -33.9, 18.5, 0, null, null, null, null, null, null, null,
                null, null, null, null, null, null);
        assertEquals("Cape Town", unnamed.getLocation());
        assertEquals(2f, unnamed.getTimeZone());
        assertEquals("Cape_Town", unnamed.getFilenameFriendlyLocationName());

        WeatherDataSet named = new WeatherDataSet("Zürich Nord", 47.4, 8.5, 0, null, null, null, null, null, null,
                null, null, null, null, null, null, null);
        assertEquals("Zürich Nord", named.getLocation());
        // The non-ASCII ü is dropped and the space becomes an underscore.
        assertEquals("Zrich_Nord", named.getFilenameFriendlyLocationName());
    }
}
