/*
 * Checks the INSEL route from coordinates to weather: importing twelve monthly means, expanding
 * them to 8760 hourly values, refusing unsuitable input, reporting a failed run and writing the
 * tab-separated hourly file. Each import and generation step leaves a cache file named after its
 * coordinates in the temporary folder. The tests then overwrite a row of that file and call again,
 * showing that the second call reads the cache instead of running INSEL.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.simulation_plugins.insel.InselError;
import eu.weldanor.simulation_plugins.insel.InselSimulationRunner;
import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherDataSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** These tests run the INSEL stand-in of stubs/, which must be on the PATH. */
class InselWeatherProcessingTest {

    @TempDir
    Path dir;

    @Test
    void importsMonthlyValuesOnceAndReadsThemFromTheCache() throws IOException {
        WeatherDataSet ds = InselWeatherProcessing.importInselData("Stuttgart", 48.78, 9.18, dir);
        double[] g = ds.getGlobalHorizontalIrradiance().getValues();
        double[] ta = ds.getAmbientTemperature().getValues();
        assertEquals(12, g.length);
        // A plausibility check only: north of the equator, July (index 6) is sunnier and warmer
        // than January.
        assertTrue(g[0] > 0 && g[0] < g[6] && ta[0] < ta[6], () -> g[0] + " " + g[6] + " " + ta[0] + " " + ta[6]);
        assertEquals("inseldb", ds.getIrradianceDataSourceShortDescription());

        // Coordinates 48.78 and 9.18 appear in the cache name as N48_78__E9_18.
        Path cache = dir.resolve("monthly_gh_ta_N48_78__E9_18.dat");
        List<String> lines = Files.readAllLines(cache);
        // Rows read month, irradiance, temperature. Overwriting January with made-up values proves
        // the next call takes them from the file.
        lines.set(0, "1 42 -7.5");
        Files.write(cache, lines);
        ds = InselWeatherProcessing.importInselData("Stuttgart", 48.78, 9.18, dir);
        assertEquals(42, ds.getGlobalHorizontalIrradiance().getValues()[0]);
        assertEquals(-7.5, ds.getAmbientTemperature().getValues()[0]);
    }

    @Test
    void generatesHourlyValuesOnceAndReadsThemFromTheCache() throws IOException {
        WeatherDataSet monthly = InselWeatherProcessing.importInselData(null, 48.78, 9.18, dir);
        WeatherDataSet hourly = InselWeatherProcessing.generateHourlyFromMonthlyValues(monthly, dir);

        assertEquals(8760, hourly.getDirectNormalIrradiance().getValues().length);
        double[] monthlyTa = monthly.getAmbientTemperature().getValues();
        double[] averagesTa = hourly.getAmbientTemperature().getMonthlyAverages();
        double[] monthlyG = monthly.getGlobalHorizontalIrradiance().getValues();
        double[] averagesG = hourly.getGlobalHorizontalIrradiance().getMonthlyAverages();
        // Spreading each month over its hours must keep the month's mean, within 0.1 for
        // temperature and 1 for irradiance.
        for (int m = 0; m < 12; m++) {
            assertEquals(monthlyTa[m], averagesTa[m], 0.1);
            assertEquals(monthlyG[m], averagesG[m], 1);
        }
        // Hour 0 is midnight on 1 January, so there is no irradiance.
        assertEquals(0, hourly.getGlobalHorizontalIrradiance().getValues()[0]);

        Path cache = dir.resolve("hourly_GHI_Ta_DHI_DNI_inseldb_N48_78__E9_18.dat");
        List<String> lines = Files.readAllLines(cache);
        // Columns follow the cache name: hour, GHI, Ta, DHI, DNI. The DNI of 7 must show up in the
        // next result.
        lines.set(0, "1 0 -2.5 0 7");
        Files.write(cache, lines);
        hourly = InselWeatherProcessing.generateHourlyFromMonthlyValues(monthly, dir);
        assertEquals(7, hourly.getDirectNormalIrradiance().getValues()[0]);
    }

    @Test
    void refusesInputThatIsNotOneMonthlyPeriod() throws IOException {
        WeatherDataSet monthly = InselWeatherProcessing.importInselData(null, 48.78, 9.18, dir);
        WeatherData.GlobalHorizontalIrradiance g = monthly.getGlobalHorizontalIrradiance();
        // The irradiance now starts in 2015 while the temperature keeps its imported start, and
        // generation must refuse the set.
        WeatherDataSet shifted = new WeatherDataSet(null, 48.78, 9.18, 0, null, null,
                new WeatherData.GlobalHorizontalIrradiance(g.getValues(), Period.ofMonths(1),
                        LocalDateTime.of(2015, 1, 1, 0, 0), "test", "test", g.getAcquisitionMethod()),
                null, null, null, null, null, monthly.getAmbientTemperature(), null, null, null, null);
        assertThrows(IllegalArgumentException.class,
                () -> InselWeatherProcessing.generateHourlyFromMonthlyValues(shifted, dir));

        // An hourly year is refused as input too.
        WeatherDataSet hourly = WeatherProcessingTest.hourlyDataSet(true, 10, null, null);
        assertThrows(IllegalArgumentException.class,
                () -> InselWeatherProcessing.generateHourlyFromMonthlyValues(hourly, dir));
    }

    @Test
    void reportsWhatInselPrintedWhenItFails() {
        // An empty parameter map leaves the Velocity reference $latitude unfilled in the model, so
        // INSEL fails. The exception message must carry INSEL's output, which names that text.
        InselError error = assertThrows(InselError.class, () -> InselSimulationRunner.generateModelAndRunInsel(
                InselWeatherProcessing.class, "import_insel_monthly_weatherdata.insel", Map.of(),
                dir.resolve("model.insel")));
        assertTrue(error.getMessage().contains("$latitude"), error.getMessage());
    }

    @Test
    void writesHourlyWeatherFile() throws IOException {
        Path file = dir.resolve("weather.dat");
        InselWeatherProcessing.writeInselHourlyWeatherFile(WeatherProcessingTest.hourlyDataSet(false, -3.25, null, null),
                file);
        List<String> lines = Files.readAllLines(file);
        // One row per hour of the year.
        assertEquals(8760, lines.size());
        assertEquals("0\t0\t-3.25", lines.get(0));
        // Row 35 is hour 11 of the second day: global 600 − 100 × |11 − 12| = 500, diffuse half of
        // that, then the temperature, with no time column.
        assertEquals("500\t250\t-3.25", lines.get(24 + 11));
    }
}
