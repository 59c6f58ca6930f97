/*
 * Checks the PVGIS import. The first call downloads monthly records into a cache file named after
 * the rounded coordinates. The imported values must equal the per-month means over all years in
 * that file, turned from monthly kWh/m2 into mean W/m2. A later call at nearby coordinates reads
 * the cache. A refused request must leave no file behind, and a cached answer without an
 * irradiance column must be refused.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherDataSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** These tests download from the PVGIS stand-in of stubs/, which -Dpvgis.server points at. */
class PVGISWeatherProcessingTest {

    @TempDir
    Path dir;

    @Test
    void downloadsMonthlyMeansOnceAndReadsThemFromTheCache() throws IOException {
        WeatherDataSet ds = PVGISWeatherProcessing.importPVGISData("Stuttgart", 48.78, 9.18, dir);

        // Coordinates are rounded to one decimal for the name (48.78 → 48.8, 9.18 → 9.2), so the
        // later call with 48.8 and 9.2 hits the same file.
        Path cache = dir.resolve("pvgis_v5_3_N48_8__E9_2.txt");
        double[] irradiance = new double[12];
        double[] temperature = new double[12];
        int rows = 0;
        for (String line : Files.readAllLines(cache)) {
            // Data rows start with a four-digit year; after splitting, index 2 is the monthly
            // irradiation and index 3 the temperature.
            if (line.matches("\\d{4}\\s.*")) {
                String[] values = line.split("\\s+");
                int m = rows++ % 12;
                // Monthly kWh ÷ (24 × days in the month) × 1000 gives mean W/m2. For example, 72
                // kWh in a 30-day month gives 100 W/m2.
                irradiance[m] += Double.parseDouble(values[2]) / (24 * WeatherProcessing.DAYS_PER_MONTH[m]) * 1000;
                temperature[m] += Double.parseDouble(values[3]);
            }
        }
        int years = rows / 12;
        assertTrue(years > 1);
        assertArrayEquals(Arrays.stream(irradiance).map(v -> v / years).toArray(),
                ds.getGlobalHorizontalIrradiance().getValues(), 1e-9);
        assertArrayEquals(Arrays.stream(temperature).map(v -> v / years).toArray(),
                ds.getAmbientTemperature().getValues(), 1e-9);
        String dataSource = ds.getGlobalHorizontalIrradiance().getDataSource();
        // The data source names the API version, the database and the first and last years of
        // data.
        assertTrue(dataSource.matches("PVGIS v5_3 - STANDIN - From \\d{4} to \\d{4}"), dataSource);

        // The changed database name must reach the short description, which proves the second call
        // read the file instead of downloading.
        Files.writeString(cache, Files.readString(cache).replace("PVGIS-STANDIN", "PVGIS-CACHED"));
        ds = PVGISWeatherProcessing.importPVGISData("Stuttgart", 48.8, 9.2, dir);
        assertTrue(ds.getIrradianceDataSourceShortDescription().startsWith("pvgis_CACHED_"));
    }

    @Test
    void refusedCoordinatesLeaveNoCacheFile() throws IOException {
        // Latitude 95 is out of range: the request fails with an IOException and the folder stays
        // empty.
        assertThrows(IOException.class, () -> PVGISWeatherProcessing.importPVGISData(null, 95, 9.2, dir));
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void refusesCachedAnswerWithoutIrradiance() throws IOException {
        // The cached answer has a temperature column but no H(h)_m column, and the import must
        // refuse it.
        Files.writeString(dir.resolve("pvgis_v5_3_" + WeatherProcessing.coordinatesForFilename(10, 20) + ".txt"),
                "Radiation database:\tPVGIS-ERA5\nyear\tmonth\tT2m\n2010\tJan\t25.1\n");
        assertThrows(IllegalArgumentException.class,
                () -> PVGISWeatherProcessing.importPVGISData(null, 10, 20, dir));
    }
}
