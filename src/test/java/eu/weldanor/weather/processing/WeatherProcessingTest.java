/*
 * Checks the .cli writer and the sky temperature calculation on one hourly year near Stuttgart,
 * built by hourlyDataSet, which InselWeatherProcessingTest reuses. The .cli file has four head
 * lines and one row per hour, and it can leave out the ambient temperature column. It must be
 * refused, and not created, without direct normal irradiance. Sky temperature uses the
 * Swinbank–Fuentes model without a dew point and the Berdahl–Martin model with one, each compared
 * with its formula worked out by hand.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherData.AcquisitionMethodWeather;
import eu.weldanor.weather.data.WeatherDataSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class WeatherProcessingTest {

    private static final Duration HOUR = Duration.ofHours(1);
    private static final LocalDateTime START = LocalDateTime.of(2005, 1, 1, 0, 0);
    private static final AcquisitionMethodWeather METHOD = AcquisitionMethodWeather.SIMULATION;

    @TempDir
    Path dir;

    /**
     * One hourly year near Stuttgart: irradiances by hour of day, the given constant temperatures
     * (dew point and cloud cover left out where null) and no direct normal irradiance unless asked.
     */
    static WeatherDataSet hourlyDataSet(boolean withDni, double ta, Double tdp, Double ncloud) throws IOException {
        double[] g = new double[8760];
        for (int h = 0; h < 8760; h++) {
            // Irradiance peaks at 600 at noon and drops by 100 per hour, so it is 0 at 6:00 and
            // earlier and at 18:00 and later. Hour 9, for example, gives 600 − 300 = 300.
            g[h] = Math.max(0, 600 - 100 * Math.abs(h % 24 - 12));
        }
        // Diffuse irradiance is half the global value.
        double[] half = Arrays.stream(g).map(v -> v / 2).toArray();
        // With no name given, the set takes the nearest station's name, which appears as Stuttgart
        // in the .cli file.
        return new WeatherDataSet(null, 48.7, 9.2, 300,
                withDni ? new WeatherData.DirectNormalIrradiance(g.clone(), HOUR, START, "test", METHOD) : null,
                new WeatherData.DiffuseHorizontalIrradiance(half, HOUR, START, "test", METHOD),
                new WeatherData.GlobalHorizontalIrradiance(g, HOUR, START, "test", "test", METHOD),
                ncloud == null ? null : new WeatherData.Ncloud(filled(ncloud), HOUR, START, "test", METHOD),
                null, null, null, null,
                new WeatherData.AmbientTemperature(filled(ta), HOUR, START, "test", METHOD),
                tdp == null ? null : new WeatherData.DewPointTemperature(filled(tdp), HOUR, START, "test", METHOD),
                null, null, null);
    }

    private static double[] filled(double value) {
        double[] values = new double[8760];
        Arrays.fill(values, value);
        return values;
    }

    @Test
    void writesCliFile() throws IOException {
        Path file = dir.resolve("weather.cli");
        WeatherProcessing.writeCliHourlyFile(hourlyDataSet(true, 12.5, null, null), file, false);

        List<String> lines = Files.readAllLines(file);
        // The head holds the location, then latitude, longitude, altitude and 1.0, then a third
        // line not checked here, then the column titles.
        assertEquals(4 + 8760, lines.size());
        assertEquals("Stuttgart", lines.get(0));
        assertEquals("48.7,9.2,300.0,1.0", lines.get(1));
        assertEquals("dm\tm\th\tG_Dh\tG_Bn\tTa", lines.get(3));
        // 3 February, 9:00 is hour 800; the row shows the values of index 801
        assertEquals("3\t2\t9\t150\t300\t12.5\t", lines.get(4 + 800));

        // Passing true drops the Ta column from the titles.
        WeatherProcessing.writeCliHourlyFile(hourlyDataSet(true, 12.5, null, null), file, true);
        assertEquals("dm\tm\th\tG_Dh\tG_Bn", Files.readAllLines(file).get(3));
    }

    @Test
    void refusesCliFileWithoutDirectNormalIrradiance() throws IOException {
        Path file = dir.resolve("weather.cli");
        WeatherDataSet noDni = hourlyDataSet(false, 12.5, null, null);
        assertThrows(IllegalArgumentException.class, () -> WeatherProcessing.writeCliHourlyFile(noDni, file, false));
        // The refusal must come before the file is created.
        assertFalse(Files.exists(file));
    }

    @Test
    void computesSkyTemperatureWithTheModelTheDataAllows() throws IOException {
        // Cloud cover 4 is given but no dew point, which selects the Swinbank–Fuentes model.
        WeatherDataSet withoutDewPoint = hourlyDataSet(true, 20, null, 4.0);
        WeatherProcessing.computeTsky(withoutDewPoint);
        WeatherData.SkyTemperature tsky = withoutDewPoint.getSkyTemperature();
        assertEquals("calculated with Swinbank Fuentes sky model", tsky.getDataSource());
        // The formula is 0.037536 · T^1.5 + 0.32 · T with T = 20 °C taken as 293.15 K, and the
        // result is converted back to °C.
        assertEquals(0.037536 * Math.pow(293.15, 1.5) + 0.32 * 293.15 - 273.15, tsky.getValues()[100], 1e-9);

        WeatherDataSet complete = hourlyDataSet(true, 20, 10.0, 4.0);
        WeatherProcessing.computeTsky(complete);
        tsky = complete.getSkyTemperature();
        assertEquals("calculated with Berdahl Martin sky model", tsky.getDataSource());
        // Clear-sky emissivity from the 10 °C dew point in hundreds of degrees: 0.711 + 0.56 × 0.1
        // + 0.73 × 0.1².
        double clearSky = 0.711 + 0.56 * 0.1 + 0.73 * 0.01;
        // Cloud cover 4 enters as the factor 0.5 on cloud emissivity 0.84 and raises the remaining
        // part. Sky temperature is then emissivity^¼ times the ambient temperature in kelvin.
        double emissivity = clearSky + (1 - clearSky) * 0.5 * 0.84;
        assertEquals(Math.pow(emissivity, 0.25) * 293.15 - 273.15, tsky.getValues()[100], 1e-9);
    }
}
