package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherDataSet;
import eu.weldanor.weather.models.SkyTemperatureModels;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Common method dedicated to weather data processing
 */
public abstract class WeatherProcessing {

    protected static final int[] DAYS_PER_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static final Logger LOGGER = Logger.getLogger(WeatherProcessing.class.getName());

    /**
     * Save the hourly climatic file in CLI format
     *
     * @param weatherFile           target location
     * @param irradianceOnly        flag that restricts the output to irradiance data
     * @throws IOException in case of issue with the writing of the file
     */
    public static void writeCliHourlyFile(WeatherDataSet weatherDataSet, Path weatherFile, boolean irradianceOnly) throws IOException {

        WeatherData[] requiredWeatherInputList = {
                weatherDataSet.getGlobalDiffuseIrradiance(),
                weatherDataSet.getDirectNormalIrradiance()
        };
        // optional inputs
        WeatherData[] optionalWeatherInputList = {
                weatherDataSet.getAmbientTemperature(),
                weatherDataSet.getWindSpeed(),
                weatherDataSet.getWindDirection(),
                weatherDataSet.getRelativeHumidity(),
                weatherDataSet.getPrecipitation(),
                weatherDataSet.getNcloud()
        };
        List<WeatherData> availableWeatherInputList = new ArrayList<>();
        // required weather data are mandatory and must be of hourly timestep
        for (WeatherData w: requiredWeatherInputList) {
            // A null, non-hourly or shorter-than-a-year required input throws here, before the
            // file is opened. A NaN yearly average only returns false, so that input is dropped
            // without an error.
            if (checkTimeStepAndYearSpan(w, ChronoUnit.HOURS, true)) {
                availableWeatherInputList.add(w);
            }
        }
        // optional weather data depending on availability
        if (!irradianceOnly) {
            for (WeatherData w : optionalWeatherInputList) {
                if (checkTimeStepAndYearSpan(w, ChronoUnit.HOURS, false)) {
                    availableWeatherInputList.add(w);
                }
            }
        }
        // This opens after validation, so an exception from a missing required input leaves any
        // existing file untouched.
        try (BufferedWriter bw = Files.newBufferedWriter(weatherFile) ) {
            // header
            bw.write(weatherDataSet.getLocation());
            bw.newLine();
            bw.write(weatherDataSet.getLatitude() + "," + weatherDataSet.getLongitude() + "," + weatherDataSet.getAltitude() +
                    "," + Float.toString(weatherDataSet.getTimeZone().floatValue()));
            bw.newLine();
            bw.newLine();
            // table header
            bw.write("dm\tm\th");
            // Column order must match the order of the values written per row below.
            for (WeatherData w: availableWeatherInputList) {
                bw.write("\t" + w.getHeader());
            }
            bw.newLine();
            // data rows
            int dm = 0, m = 0;
            // The output always has 8760 rows (365 × 24) with no leap day, matching the 28-day
            // February in DAYS_PER_MONTH.
            for (int h = 0; h < 8760; h++) {
                // retrieve day of month
                int sumDays = DAYS_PER_MONTH[0];
                for (m=1; m<=12; m++) {
                    if (h < sumDays * 24) {
                        // Worked example: for h = 800, the loop passes January (800 ≥ 744) and
                        // stops at m = 2 with sumDays = 59. That gives dm = 33 - (59 - 28) + 1 =
                        // 3, which is 3 February.
                        dm = h / 24 - (sumDays - DAYS_PER_MONTH[m-1]) + 1;
                        break;
                    }
                    // At m = 12, sumDays is 365 and h < 8760 always breaks first, so
                    // DAYS_PER_MONTH[12] is never read.
                    sumDays += DAYS_PER_MONTH[m];
                }
                bw.write(dm + "\t");
                bw.write(m + "\t");
                bw.write((h % 24 + 1) + "\t");
                // physical quantities on the same line
                for (WeatherData w: availableWeatherInputList) {
                    // Row h takes the value at index h+1, so each row is one hour ahead of its
                    // index and the last row (h = 8759) wraps to index 0. Locale.ENGLISH keeps '.'
                    // as the decimal separator whatever the default locale is.
                    bw.write(String.format(Locale.ENGLISH, w.getFormat(), w.getValues()[(h + 1) % 8760]) + "\t");
                }
                bw.newLine();
            }
        }
        LOGGER.info(String.format("Hourly weather file has been written to %s", weatherFile.toAbsolutePath()));
    }

    /**
     * Compute sky temperature climatic data
     * Default method is based on Swinbank Fuentes's model
     * If dew point temperature and cloud cover data are provided, then the Berdahl and Martin model is used
     */
    public static void computeTsky(WeatherDataSet weatherDataSet) {
        // calculate sky temperature model
        boolean isTa = checkTimeStepAndYearSpan(weatherDataSet.getAmbientTemperature(), ChronoUnit.HOURS, false);
        boolean isTdp = checkTimeStepAndYearSpan(weatherDataSet.getDewPointTemperature(), ChronoUnit.HOURS, false);
        boolean isNcloud = checkTimeStepAndYearSpan(weatherDataSet.getNcloud(), ChronoUnit.HOURS, false);
        if (isTa) {
            SkyTemperatureModels stm = new SkyTemperatureModels();
            double[] tSkyValues;
            String dataSource;
            // Berdahl Martin needs both dew point and cloud cover, and falls back to Swinbank
            // Fuentes if either fails the check.
            if (isTdp && isNcloud) {
                tSkyValues = stm.skyTemperaturesBerdahlMartin(
                        weatherDataSet.getNcloud().getValues(), weatherDataSet.getAmbientTemperature().getValues(),
                        weatherDataSet.getDewPointTemperature().getValues()
                );
                dataSource = "calculated with Berdahl Martin sky model";
            } else {
                tSkyValues = stm.skyTemperaturesSwinbankFuentes(weatherDataSet.getAmbientTemperature().getValues());
                dataSource = "calculated with Swinbank Fuentes sky model";
            }
            WeatherData.AmbientTemperature ta = weatherDataSet.getAmbientTemperature();
            LOGGER.info(() -> "Tsky " + dataSource);
            // Tsky reuses the ambient temperature's time step and start date.
            weatherDataSet.setTsky(new WeatherData.SkyTemperature(
                    tSkyValues, ta.getTimeStep(), ta.getDateStart(), dataSource,
                    WeatherData.AcquisitionMethodWeather.SIMULATION));
        } else {
            LOGGER.warning("ambient air temperature missing for the calculation of the sky temperature");
        }
    }

    /**
     * Convert latitude/longitude coordinates to a format suitable for filenames
     * @param latitude latitude
     * @param longitude longitude
     * @return formatted string
     */
    protected static String coordinatesForFilename(double latitude, double longitude){
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // The separator is forced to '.' so the replace below finds it in any locale.
        symbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("+#.######;-#.######", symbols);
        String lat = df.format(latitude).replace('-', 'S').replace('+', 'N');
        String lon = df.format(longitude).replace('-', 'W').replace('+', 'E');
        // Worked example: 48.7758 and -9.18 give "N48_7758__W9_18". Digits beyond six decimals are
        // rounded away.
        return (lat + "__" + lon).replace('.', '_');
    }

    /**
     * Check if weather data comply with minimum quality requirements
     * @param w WeatherData to be tested
     * @param timeStep value imposed to the weather data timeStep
     * @param signalException whether a failed check throws instead of returning false
     * @return true if weather data comply with requirements, false otherwise
     */
    protected static boolean checkTimeStepAndYearSpan(WeatherData w, ChronoUnit timeStep, boolean signalException) {
        if (w == null) {
            if (signalException) {
                LOGGER.severe("Missing weather data");
                throw new IllegalArgumentException("missing weather data");
            }
            return false;
        }
        if (w.getTimeStepUnit() != timeStep) {
            if (signalException) {
                LOGGER.severe(() -> String.format("%s timestep is not '%s'", w.getName(), timeStep));
                throw new IllegalArgumentException(String.format("incoming weather data must be %s values", timeStep));
            }
            return false;
        }
        // toDays() truncates, so a span of 364 days and 23 hours is rejected.
        if (w.getTimeSpanDuration().toDays() < 365) {
            if (signalException) {
                LOGGER.warning(() -> String.format("%s do not cover the required minimum period of 1 year", w.getName()));
                throw new IllegalArgumentException("incoming weather data must cover at least 1 year");
            }
            return false;
        }
        // Passing all the shape checks still fails on a NaN yearly average, and this case never
        // throws.
        return !Double.isNaN(w.getYearlyAverage());
    }
}
