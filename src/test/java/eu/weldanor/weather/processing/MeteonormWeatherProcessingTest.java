/*
 * Checks the two Meteonorm import formats, each built here line by line. The monthly text file has
 * a header, an irradiance table and, after blank lines, a temperature and wind table. The hourly
 * comma-separated file has a station line, a title line and 8760 rows of 65 fields. Each test then
 * shortens the file and expects an IllegalArgumentException, bounded in time so that an importer
 * stuck on a short file fails the test instead of hanging it.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherDataSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class MeteonormWeatherProcessingTest {

    @TempDir
    Path dir;

    /** A file that ends early is refused, not read forever. */
    private static void assertRefused(Executable importer) {
        // assertTimeoutPreemptively runs the check on another thread and aborts it after ten
        // seconds.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalArgumentException.class, importer));
    }

    @Test
    void importsMonthlyFileAndRefusesAShortOne() throws IOException {
        // Three header lines come first, so the location is the fourth line and lat/lon/alt the
        // fifth.
        List<String> lines = new ArrayList<>(Collections.nCopies(3, "header"));
        lines.add("Location = Stuttgart Echterdingen");
        // Decimal commas: 48,69 must read as 48.69, while the comma after each number separates
        // the entries.
        lines.add("lat = 48,69, lon = 9,22, alt = 371");
        lines.addAll(Collections.nCopies(10, "header"));
        for (int m = 1; m <= 12; m++) {
            // month, Gh, Gbn, Gdh, (not read), (not read), cloud cover
            lines.add(m + "\t" + (10 * m) + "\t" + (20 * m) + "\t" + (5 * m) + "\t0\t0\t" + m % 8);
        }
        // Seven blank lines separate the irradiance table from the temperature table.
        lines.addAll(Collections.nCopies(7, ""));
        for (int m = 1; m <= 12; m++) {
            // month, Ta, Tdp, RH, p, wind direction, wind speed
            lines.add(m + "\t" + (m - 2.5) + "\t" + (m - 6) + "\t70\t980\t" + 20 * m + "\t3.5");
        }
        Path file = Files.write(dir.resolve("monthly.txt"), lines);

        WeatherDataSet ds = MeteonormWeatherProcessing.importMonthlyTMY3(file);

        assertEquals("Stuttgart Echterdingen", ds.getLocation());
        assertEquals(48.69, ds.getLatitude());
        assertEquals(9.22, ds.getLongitude());
        assertEquals(371, ds.getAltitude());
        // December's Gh is 10 × 12 = 120, and February's Gbn is 20 × 2 = 40.
        assertEquals(120, ds.getGlobalHorizontalIrradiance().getValues()[11]);
        assertEquals(40, ds.getDirectNormalIrradiance().getValues()[1]);
        // January's Ta is 1 − 2.5, July's dew point is 7 − 6 = 1, and December's wind direction is
        // 20 × 12 = 240.
        assertEquals(-1.5, ds.getAmbientTemperature().getValues()[0]);
        assertEquals(1, ds.getDewPointTemperature().getValues()[6]);
        assertEquals(240, ds.getWindDirection().getValues()[11]);

        // 30 lines keep the 15 header lines, all 12 irradiance rows and 3 blank lines, but none of
        // the temperature table.
        Files.write(file, lines.subList(0, 30));
        assertRefused(() -> MeteonormWeatherProcessing.importMonthlyTMY3(file));
        Files.write(file, new byte[0]);
        assertRefused(() -> MeteonormWeatherProcessing.importMonthlyTMY3(file));
    }

    @Test
    void importsHourlyFileAndRefusesAnIncompleteOne() throws IOException {
        List<String> lines = new ArrayList<>();
        // Only the name and latitude (fields 1 and 4) are asserted from this station line.
        lines.add("10738,Stuttgart,BW,1.0,48.69,9.22,371");
        lines.add("column headers");
        String[] fields = new String[65];
        for (int h = 0; h < 8760; h++) {
            // Each field holds its own index, so a value read back names the column it came from.
            for (int f = 0; f < fields.length; f++) {
                fields[f] = Integer.toString(f);
            }
            // Field 4 follows the hour of day, so index 47 (23:00 on the second day) holds 23 × 10
            // = 230.
            fields[4] = Integer.toString(h % 24 * 10);
            lines.add(String.join(",", fields));
        }
        Path file = Files.write(dir.resolve("hourly.csv"), lines);

        WeatherDataSet ds = MeteonormWeatherProcessing.importHourlyTMY3(file);

        assertEquals("Stuttgart", ds.getLocation());
        assertEquals(48.69, ds.getLatitude());
        assertEquals(8760, ds.getGlobalHorizontalIrradiance().getValues().length);
        assertEquals(230, ds.getGlobalHorizontalIrradiance().getValues()[47]);
        // At index 5 every column still holds its position. The list therefore shows the column
        // each series is read from: 7 for DNI, 10 for diffuse, up to 64 for precipitation.
        assertArrayEquals(new double[] {7, 10, 25, 31, 34, 37, 40, 43, 46, 64}, new double[] {
                ds.getDirectNormalIrradiance().getValues()[5], ds.getGlobalDiffuseIrradiance().getValues()[5],
                ds.getNcloud().getValues()[5], ds.getAmbientTemperature().getValues()[5],
                ds.getDewPointTemperature().getValues()[5], ds.getRelativeHumidity().getValues()[5],
                ds.getAtmosphericPressure().getValues()[5], ds.getWindDirection().getValues()[5],
                ds.getWindSpeed().getValues()[5], ds.getPrecipitation().getValues()[5]});

        // 2000 rows fall short of a year and are refused outright. A file holding only the station
        // line must also be refused within the timeout.
        Files.write(file, lines.subList(0, 2000));
        assertThrows(IllegalArgumentException.class, () -> MeteonormWeatherProcessing.importHourlyTMY3(file));
        Files.write(file, lines.subList(0, 1));
        assertRefused(() -> MeteonormWeatherProcessing.importHourlyTMY3(file));
    }
}
