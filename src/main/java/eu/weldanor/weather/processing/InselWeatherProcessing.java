/*
 * Moves weather data between weather data sets and INSEL model runs through files in a cache
 * directory. importInselData has an INSEL model write long-term monthly global horizontal
 * irradiance and ambient temperature for given coordinates, then parses those twelve rows into a
 * monthly data set. generateHourlyFromMonthlyValues passes such monthly values to a second model
 * as month/value polygon text, parses 8760 hourly rows of irradiance, temperature, diffuse and
 * direct normal values, and rejects the result when the hourly temperatures' monthly means stray
 * too far from the inputs. Both flows reuse an existing cache file instead of rerunning INSEL, and
 * they delete a file that cannot be used so the next call runs the model again.
 * writeInselHourlyWeatherFile goes the other way, writing hourly irradiance and temperature as
 * tab-separated lines.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.simulation_plugins.insel.InselError;
import eu.weldanor.simulation_plugins.insel.InselSimulationRunner;
import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherDataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Static methods for processing {@link WeatherDataSet} using INSEL models when necessary.
 */
public abstract class InselWeatherProcessing extends WeatherProcessing {
    private static final Logger LOGGER = Logger.getLogger(InselWeatherProcessing.class.getName());

    /**
     * Monthly-mean deviations above this many kelvin make the hourly generation throw.
     */
    private static final double MAX_ALLOWED_TEMPERATURE_DEVIATION = 2.0; // in K
    /**
     * Deviations above this, but not above the maximum, are only logged as a warning.
     */
    private static final double LARGE_TEMPERATURE_DEVIATION = 1.0; // in K

    public static void writeInselHourlyWeatherFile(WeatherDataSet weatherDataSet, Path weatherFile) throws IOException {
        // The three series are run through the inherited check with an hourly unit before the loop
        // indexes their values.
        checkTimeStepAndYearSpan(weatherDataSet.getGlobalHorizontalIrradiance(), ChronoUnit.HOURS, true);
        checkTimeStepAndYearSpan(weatherDataSet.getGlobalDiffuseIrradiance(), ChronoUnit.HOURS, true);
        checkTimeStepAndYearSpan(weatherDataSet.getAmbientTemperature(), ChronoUnit.HOURS, true);
        double[] globalHorizontalIrradiance = weatherDataSet.getGlobalHorizontalIrradiance().getValues();
        double[] diffuseHorizontalIrradiance = weatherDataSet.getGlobalDiffuseIrradiance().getValues();
        double[] ambientTemperature = weatherDataSet.getAmbientTemperature().getValues();
        try (BufferedWriter bw = Files.newBufferedWriter(weatherFile)) {
            // One line per hour of a 365-day year; h picks the same hour in all three arrays.
            for (int h = 0; h < 8760; h++) {
                // Locale.US keeps '.' as the decimal separator whatever the default locale is:
                // 523.6, 88.2 and 12.3 become "524\t88\t12.30".
                bw.write(String.format(Locale.US, "%.0f\t%.0f\t%.2f%n",
                        globalHorizontalIrradiance[h],
                        diffuseHorizontalIrradiance[h],
                        ambientTemperature[h]));
            }
        }
        // The supplier defers formatting until INFO is actually logged.
        LOGGER.info(() -> String.format("Hourly weather file (%s, %s) has been written to %s",
                weatherDataSet.getIrradianceDataSourceShortDescription(),
                weatherDataSet.getLocation(),
                weatherFile.toAbsolutePath()));
    }

    public static WeatherDataSet generateHourlyFromMonthlyValues(WeatherDataSet monthlyDataSet, Path cachePath) throws IOException {
        checkTimeStepAndYearSpan(monthlyDataSet.getGlobalHorizontalIrradiance(), ChronoUnit.MONTHS, true);
        checkTimeStepAndYearSpan(monthlyDataSet.getAmbientTemperature(), ChronoUnit.MONTHS, true);
        // this check ensures that both series cover the same period, thus valid for our average computation.
        LocalDateTime dateStart = getDateStartIfConsistentBetweenDataSets(monthlyDataSet);
        // The cache name combines the irradiance source description with the coordinates, so
        // different sources for one place get separate files.
        Path hourlyValuesPath = cachePath.resolve(String.format("hourly_GHI_Ta_DHI_DNI_%s_%s.dat",
                monthlyDataSet.getIrradianceDataSourceShortDescription(),
                coordinatesForFilename(monthlyDataSet.getLatitude(), monthlyDataSet.getLongitude()))).toAbsolutePath();
        // INSEL runs only when no cached hourly file exists; an existing file is read as it
        // stands.
        if (!Files.exists(hourlyValuesPath)) {
            writeAndRunMonthlyToHourlyInselModel(monthlyDataSet, hourlyValuesPath);
        }
        double[] globalHorizontalIrradiance = new double[8760];
        double[] diffuseHorizontalIrradiance = new double[8760];
        double[] directNormalIrradiance = new double[8760];
        double[] ambientTemperature = new double[8760];
        // Fills the four arrays in place; if the file does not hold exactly 8760 rows, the cache
        // file is deleted and an exception is thrown.
        parseHourlyValuesAndFillArrays(hourlyValuesPath, globalHorizontalIrradiance,
                diffuseHorizontalIrradiance, directNormalIrradiance, ambientTemperature);
        TemporalAmount timeStep = Duration.ofHours(1);
        WeatherData.AcquisitionMethodWeather acquisitionMethod = WeatherData.AcquisitionMethodWeather.SIMULATION;
        String dataSourceIrradiance = monthlyDataSet.getGlobalHorizontalIrradiance().getDataSource() +
                " hourly interpolated with Insel";
        String dataSourceTemperature = monthlyDataSet.getAmbientTemperature().getDataSource() +
                " hourly interpolated with Insel";
        // Only direct normal, diffuse and global horizontal irradiance and ambient temperature are
        // filled; every other slot gets null.
        WeatherDataSet hourlyDataSet = new WeatherDataSet(monthlyDataSet.getLocation(),
                monthlyDataSet.getLatitude(), monthlyDataSet.getLongitude(), monthlyDataSet.getAltitude(),
                new WeatherData.DirectNormalIrradiance(directNormalIrradiance, timeStep,
                        dateStart, dataSourceIrradiance, acquisitionMethod),
                new WeatherData.DiffuseHorizontalIrradiance(diffuseHorizontalIrradiance, timeStep,
                        dateStart, dataSourceIrradiance, acquisitionMethod),
                new WeatherData.GlobalHorizontalIrradiance(globalHorizontalIrradiance, timeStep,
                        dateStart, dataSourceIrradiance,
                        monthlyDataSet.getGlobalHorizontalIrradiance().getShortDescription(),
                        acquisitionMethod),
                null, null, null, null, null,
                new WeatherData.AmbientTemperature(ambientTemperature, timeStep, dateStart,
                        dataSourceTemperature, acquisitionMethod),
                null, null, null, null
        );
        // Needs the finished hourly series, since it computes monthly means from it; an
        // implausible result throws instead of being returned.
        checkTemperatureMonthlyAverages(monthlyDataSet.getAmbientTemperature(), hourlyDataSet.getAmbientTemperature());
        return hourlyDataSet;
    }

    private static void checkTemperatureMonthlyAverages(WeatherData.AmbientTemperature monthlyTemperatures,
                                                        WeatherData.AmbientTemperature hourlyTemperatures) {
        // Hourly means are compared with the twelve monthly inputs index by index. For example, a
        // largest gap of 1.5 K only logs a warning, while 2.3 K throws.
        double[] monthlyAverages = hourlyTemperatures.getMonthlyAverages();
        double maxDifference = Double.MIN_VALUE;
        for (int m = 0; m < 12; m++) {
            double diff = Math.abs(monthlyAverages[m] - monthlyTemperatures.getValues()[m]);
            if (diff > maxDifference) {
                maxDifference = diff;
            }
        }
        String message = String.format("Monthly averages for temperature " +
                "differ by %.3f K.", maxDifference);
        if (maxDifference > MAX_ALLOWED_TEMPERATURE_DEVIATION) {
            LOGGER.severe(message);
            throw new IllegalArgumentException("Monthly weather values don't seem to be " +
                    "plausible for this location. Cannot generate hourly values.");
        } else if (maxDifference > LARGE_TEMPERATURE_DEVIATION) {
            LOGGER.warning(message);
        }
    }

    /**
     * Objects.equals also accepts two null start dates as matching.
     */
    private static LocalDateTime getDateStartIfConsistentBetweenDataSets(WeatherDataSet weatherDataSet) {
        LocalDateTime dateStart = weatherDataSet.getAmbientTemperature().getDateStart();
        if (!Objects.equals(dateStart, weatherDataSet.getGlobalHorizontalIrradiance().getDateStart())) {
            throw new IllegalArgumentException("Irradiance and temperature monthly values should be for the same period.");
        }
        return dateStart;
    }

    private static void writeAndRunMonthlyToHourlyInselModel(WeatherDataSet weatherDataSet, Path hourlyValuesPath)
            throws IOException {
        // Keys are the names the INSEL template reads: two polygon texts, the data set itself, and
        // the output path the model writes to.
        Map<String, Object> parametersInselModel = new HashMap<>();
        StringBuilder radiationAsInselPolygonParameter = new StringBuilder();
        StringBuilder temperatureAsInselPolygonParameter = new StringBuilder();
        double[] monthlyGh = weatherDataSet.getGlobalHorizontalIrradiance().getValues();
        double[] monthlyTa = weatherDataSet.getAmbientTemperature().getValues();
        for (int m = 0; m < 12; m++) {
            // Each line is "month value" with months 1..12. %g gives six significant digits (5.5
            // becomes "5.50000"), and %f gives six decimals (3.2 becomes "3.200000").
            radiationAsInselPolygonParameter.append(String.format(Locale.US, "%d %g%n", m + 1, monthlyGh[m]));
            temperatureAsInselPolygonParameter.append(String.format(Locale.US, "%d %f%n", m + 1, monthlyTa[m]));
        }
        parametersInselModel.put("monthly_radiations", radiationAsInselPolygonParameter.toString());
        parametersInselModel.put("monthly_temperatures", temperatureAsInselPolygonParameter.toString());
        parametersInselModel.put("weatherData", weatherDataSet);
        parametersInselModel.put("hourly_values_filename", hourlyValuesPath);

        // The generated model file is temporary and is deleted in the finally block, whether the
        // run succeeds or fails.
        Path tmpInselModelFile = Files.createTempFile("monthly_to_hourly_values_", ".insel");
        try {
            InselSimulationRunner.generateModelAndRunInsel(InselWeatherProcessing.class, "monthly_weatherdata_to_hourly.insel",
                    parametersInselModel, tmpInselModelFile);
        } catch (InselError ex) {
            // An INSEL failure becomes an IllegalArgumentException for the caller.
            Files.deleteIfExists(hourlyValuesPath); // deleting the file ensures a possibly new attempt.
            throw new IllegalArgumentException("Monthly weather values don't seem to be plausible for this location. Cannot generate hourly values.");
        } finally {
            Files.delete(tmpInselModelFile);
        }
    }

    private static void parseHourlyValuesAndFillArrays(Path hourlyValuesPath,
            double[] hourlyRadGlobHoriz, double[] hourlyRadDiffuse, double[] hourlyRadDirectBeam, double[] hourlyTempAmbient) throws IOException {
        int h = 0;
        String sCurrentLine;
        try (BufferedReader br = Files.newBufferedReader(hourlyValuesPath)) {
            while ((sCurrentLine = br.readLine()) != null) {
                // Rows are split on runs of whitespace after trimming. Column 0 is not read;
                // columns 1 to 4 are global irradiance, temperature, diffuse and direct normal
                // irradiance.
                String[] values = sCurrentLine.trim().split("\\s+");
                // Irradiances are rounded to whole numbers (123.5 becomes 124), while temperature
                // keeps its decimals.
                hourlyRadGlobHoriz[h] = Math.round(Double.parseDouble(values[1]));
                hourlyTempAmbient[h] = Double.parseDouble(values[2]);
                hourlyRadDiffuse[h] = Math.round(Double.parseDouble(values[3]));
                hourlyRadDirectBeam[h] = Math.round(Double.parseDouble(values[4]));
                h++;
            }
        }
        // Fewer rows than a full non-leap year means the model output is unusable, so the cache
        // file is removed before throwing.
        if (h != 8760) {
            Files.deleteIfExists(hourlyValuesPath);
            throw new IllegalArgumentException("Something went wrong during hourly values generation. " +
                    "Expected 8760 values, got " + h + ".");

        }
    }

    public static WeatherDataSet importInselData(String locName, double latitude, double longitude, Path cachePath) throws IOException {
        // Monthly cache files are keyed by coordinates only, so one file serves every location
        // name at those coordinates.
        Path monthlyValuesPath = cachePath.resolve("monthly_gh_ta_" + coordinatesForFilename(latitude, longitude) + ".dat").toAbsolutePath();
        if (!Files.exists(monthlyValuesPath)) {
            writeAndRunImportInselData(latitude, longitude, monthlyValuesPath);
        }
        double[] monthlyRadGlobHoriz = new double[12];
        double[] monthlyTempAmbient = new double[12];
        parseMonthlyValuesAndFillArrays(monthlyValuesPath, monthlyRadGlobHoriz, monthlyTempAmbient);
        // nominal start date for the long-term monthly averages
        LocalDateTime dateStart = LocalDateTime.of(2014, 1, 1, 0, 0);
        // The monthly step is a Period, a calendar-month amount, unlike the hourly Duration.
        TemporalAmount timeStep = Period.ofMonths(1);
        WeatherData.AcquisitionMethodWeather acquMethod = WeatherData.AcquisitionMethodWeather.MONITORING;
        // Altitude is set to 0.0, and only global horizontal irradiance and ambient temperature
        // are filled.
        return new WeatherDataSet(
                locName, latitude, longitude, 0.0,
                null,
                null,
                new WeatherData.GlobalHorizontalIrradiance(monthlyRadGlobHoriz, timeStep, dateStart,
                        "long term monthly average from Insel", "inseldb", acquMethod),
                null, null, null, null, null,
                new WeatherData.AmbientTemperature(monthlyTempAmbient, timeStep, dateStart,
                        "long term monthly average from Insel", acquMethod),
                null, null, null, null);
    }

    private static void writeAndRunImportInselData(double latitude, double longitude, Path monthlyValuesPath) throws IOException {
        // The temporary model file is deleted in finally; the monthly output at monthlyValuesPath
        // stays as the cache.
        Path tmpInselModelFile = Files.createTempFile("import_data_from_inselDB_", ".insel");
        try {
            Map<String, Object> parametersInselModel = new HashMap<>();
            parametersInselModel.put("longitude", longitude);
            parametersInselModel.put("latitude", latitude);
            parametersInselModel.put("monthly_values_filename", monthlyValuesPath);
            InselSimulationRunner.generateModelAndRunInsel(InselWeatherProcessing.class,
                    "import_insel_monthly_weatherdata.insel", parametersInselModel, tmpInselModelFile);
        } finally {
            Files.delete(tmpInselModelFile);
        }
    }

    /**
     * Reads column 1 as irradiance, rounded to a whole number, and column 2 as temperature; column
     * 0 is ignored. A file with fewer than twelve rows leaves the later entries at their initial
     * 0.0.
     */
    private static void parseMonthlyValuesAndFillArrays(Path monthlyValuesPath, double[] monthlyRadGlobHoriz, double[] monthlyTempAmbient) throws IOException {
        try (BufferedReader br = Files.newBufferedReader(monthlyValuesPath)) {
            String sCurrentLine;
            int i = 0;
            while ((sCurrentLine = br.readLine()) != null) {
                String[] values = sCurrentLine.trim().split("\\s+");
                monthlyRadGlobHoriz[i] = Math.round(Double.parseDouble(values[1]));
                monthlyTempAmbient[i] = Double.parseDouble(values[2]);
                i++;
            }
        }
    }
}
