/*
 * Builds a monthly weather data set for a coordinate from the PVGIS monthly radiation service,
 * keeping each response as a text file in a cache folder. importPVGISData rounds the coordinates
 * to name the cache file, downloads the CSV only when that file can't be read, then parses it into
 * monthly global horizontal irradiance and ambient temperature. Parsing sums each calendar month
 * over every year found and divides by that month's count, so the result is a 12-value multi-year
 * mean. Both arrays must contain a value away from zero before the data set is returned.
 */
package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherDataSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public abstract class PVGISWeatherProcessing extends WeatherProcessing {

	private static final int YEAR_COLUMN = 0;
	private static final int MONTH_COLUMN = 1;

	/**
	 * PVGIS headers name the columns differently; either name is accepted.
	 */
	private static final List<String> IRRADIATION_POSSIBLE_HEADERS = Arrays.asList("Hh", "H(h)_m");
	private static final List<String> TEMPERATURE_POSSIBLE_HEADERS = Arrays.asList("T24h", "T2m");

	private static final double EPSILON = 0.001d;

	private static final Logger LOGGER = Logger.getLogger(PVGISWeatherProcessing.class.getName());

	/**
	 * Coordinates are rounded to a multiple of this value (in degrees), so that
	 * points close to each other share one cached download.
	 */
	private static final double SPATIAL_CACHE_RESOLUTION = 0.2;

	private static final String PVGIS_VERSION = "5_3";

	private static final String PVGIS_SERVER;

	// Wait before each download
	private static final int WAIT_MS_BEFORE_DOWNLOADING = 1_000;

	private static final DateTimeFormatter MONTH_PARSER = DateTimeFormatter.ofPattern("MMM").withLocale(Locale.ENGLISH);

	static {
		// The host can be replaced with the pvgis.server system property; the API version and the
		// MRcalc endpoint are always appended.
		PVGIS_SERVER = System.getProperty("pvgis.server", "https://re.jrc.ec.europa.eu") + "/api/v" + PVGIS_VERSION + "/MRcalc";
	}

	/**
	 * Import monthly PVGIS weather data, downloading it into the cache folder if
	 * it isn't cached yet.
	 * 
	 * @return Weather data set with monthly global horizontal irradiance and
	 *         ambient temperature
	 * 
	 */

	public static WeatherDataSet importPVGISData(String locName, double latitude, double longitude, Path cachePath)
			throws IOException {

		LOGGER.info(String.format("Trying to get data from PVGIS %s for %g %g (%s)", PVGIS_VERSION, latitude, longitude,
				locName));

		// see comments on SPATIAL_CACHE_RESOLUTION
		String suffix = coordinatesForFilename(Math.round(latitude / SPATIAL_CACHE_RESOLUTION) * SPATIAL_CACHE_RESOLUTION,
				Math.round(longitude / SPATIAL_CACHE_RESOLUTION) * SPATIAL_CACHE_RESOLUTION);
		// With no name given, the rounded coordinates name the location, e.g. latitude 45.67
		// becomes round(228.35) * 0.2 = 45.6.
		if (locName == null) {
			locName = suffix;
		}

		Path pvgisCachePath = cachePath.resolve("pvgis_v" + PVGIS_VERSION + "_" + suffix + ".txt");

		// An existing cache file is reused as is, with no check of its content.
		if(!Files.isReadable(pvgisCachePath))
			downloadAndSavePVGISData(latitude, longitude, pvgisCachePath);

		double[] globalHorizontalIrradiance = new double[12];
		double[] ambientTemperature = new double[12];

		String errorMessage = String.format(
				"PVGIS doesn't contain required weather data for %s. Please check coordinates and reference system",
				suffix);

		PVGISDatabase pvgisDB = parseMonthlyPVGISValuesAndFillArrays(pvgisCachePath, globalHorizontalIrradiance, ambientTemperature,
				errorMessage);

		// A cache file without data rows leaves NaN or zero in every month, and both fail this
		// check.
		checkThatArrayIsNotFilledWithZeroes(globalHorizontalIrradiance, errorMessage);
		checkThatArrayIsNotFilledWithZeroes(ambientTemperature, errorMessage);

		TemporalAmount timeStep = Period.ofMonths(1);
		String dataSource = String.format("PVGIS v%s - %s - From %d to %d", PVGIS_VERSION, pvgisDB.name,
				pvgisDB.startYear, pvgisDB.endYear);
		LOGGER.info("Found data from " + dataSource);
		String shortDescription = String.format("pvgis_%s_%d_%d", pvgisDB.name, pvgisDB.startYear, pvgisDB.endYear);
		// The series starts in January of the first year found in the file.
		LocalDateTime dateStart = LocalDateTime.of(pvgisDB.startYear, 1, 1, 0, 0);
		WeatherData.AcquisitionMethodWeather acquisitionMethod = WeatherData.AcquisitionMethodWeather.MONITORING;

		// Altitude is set to 0 and only irradiance and temperature are filled; every other series
		// slot is null.
		return new WeatherDataSet(locName, latitude, longitude, 0, null, null,
				new WeatherData.GlobalHorizontalIrradiance(globalHorizontalIrradiance, timeStep, dateStart, dataSource,
						shortDescription, acquisitionMethod),
				null, null, null, null, null,
				new WeatherData.AmbientTemperature(ambientTemperature, timeStep, dateStart, dataSource,
						acquisitionMethod),
				null, null, null, null);

	}

	private static void downloadAndSavePVGISData(double latitude, double longitude, Path pvgisCachePath)
			throws IOException {
		// The whole response is read before the cache file is opened, so a request that fails or
		// ends early creates no cache file.
		try (BufferedReader httpPvgis = downloadPVGISData(latitude, longitude);
				BufferedWriter bw = Files.newBufferedWriter(pvgisCachePath);) {
			String sCurrentLine;

			while ((sCurrentLine = httpPvgis.readLine()) != null) {
				bw.write(sCurrentLine);
				bw.newLine();
			}
		}
	}

	private static BufferedReader downloadPVGISData(double latitude, double longitude) throws IOException {
		LOGGER.info("Downloading PVGIS for " + latitude + " " + longitude);

		URL pvgisMonthlyWeatherURL = new URL(
				PVGIS_SERVER + "?lat=" + latitude + "&lon=" + longitude + "&horirrad=1&avtemp=1&outputformat=csv");
		LOGGER.info(pvgisMonthlyWeatherURL.toString());

		// An interrupt only cuts the wait short; the flag is restored and the download still goes
		// ahead.
		try {
			Thread.sleep(WAIT_MS_BEFORE_DOWNLOADING);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		URLConnection pvgisConnection = pvgisMonthlyWeatherURL.openConnection();
		BufferedReader br;
		try (InputStream response = pvgisConnection.getInputStream()) {
			byte[] body = response.readAllBytes();
			// A connection closed early ends the stream without an error, so the length is checked.
			if (pvgisConnection.getContentLengthLong() > body.length) {
				throw new IOException("Incomplete download of " + pvgisMonthlyWeatherURL);
			}
			br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body)));
		} catch (FileNotFoundException ex) {
			throw new IOException("Couldn't download " + pvgisMonthlyWeatherURL + ".\n\n" + "Is PVGIS "
					+ PVGIS_VERSION + " still available?\n\n" + "It might be necessary to update WeldaNor.", ex);
		}
		return br;
	}

	private static PVGISDatabase parseMonthlyPVGISValuesAndFillArrays(Path pvgisCachePath, double[] ghi, double[] ta,
			String errorMessage) throws IOException {
		double[] yearsCount = new double[12];
		String dbName = "unknownDB";
		ArrayList<Integer> years = new ArrayList<>();

		String sCurrentLine;

		try (BufferedReader pvgisReader = Files.newBufferedReader(pvgisCachePath)) {
			int monthlyIrradiationColumn = -1;
			int ambientTemperatureColumn = -1;
			// Lines are split on whitespace runs, so a header or data row only needs its columns
			// separated by spaces or tabs.
			while ((sCurrentLine = pvgisReader.readLine()) != null) {
				String[] values = sCurrentLine.split("\\s+");

				if (sCurrentLine.startsWith("Radiation database:")) {
					dbName = values[2].replace("PVGIS-", "");
				}

				// Data rows are read only after the header line has set the column indexes; rows
				// before it are ignored.
				if (ambientTemperatureColumn > 0) {
					// Only lines whose first field is a four-digit year are data rows; footer and
					// blank lines are skipped.
					if (values.length > 0 && values[YEAR_COLUMN].matches("\\d{4}")) {
						years.add(Integer.valueOf(values[YEAR_COLUMN]));

						int monthIndex = getMonthIndexFromString(values[MONTH_COLUMN]);

						// Counting years per month lets a month missing from some years still get
						// a correct average.
						yearsCount[monthIndex]++;
						double wattPerSquareMeter = convertkWhPerMonthToWatt(values[monthlyIrradiationColumn],
								monthIndex, errorMessage);
						ghi[monthIndex] += wattPerSquareMeter;
						ta[monthIndex] += Double.parseDouble(values[ambientTemperatureColumn]);
					}
				} else if (sCurrentLine.toLowerCase().startsWith("year")) {
					List<String> header = Arrays.asList(values);
					// indexOf gives -1 for an absent name, so max picks whichever candidate is
					// present; -1 remains only when none is.
					monthlyIrradiationColumn = IRRADIATION_POSSIBLE_HEADERS.stream().mapToInt(header::indexOf).max()
							.getAsInt();
					ambientTemperatureColumn = TEMPERATURE_POSSIBLE_HEADERS.stream().mapToInt(header::indexOf).max()
							.getAsInt();
					if (ambientTemperatureColumn == -1 || monthlyIrradiationColumn == -1) {
						throw new IllegalArgumentException(errorMessage);
					}
				}
			}
		}

		calculateAverages(ghi, ta, yearsCount);
		// If no data row was found, the years list is empty and Collections.min throws
		// NoSuchElementException.
		return new PVGISDatabase(dbName, Collections.min(years), Collections.max(years));
	}

	/**
	 * Turns a monthly energy sum into a mean power; 150 kWh for a month of 31 days gives 150 / 744
	 * * 1000 = 201.6 W per square metre.
	 */
	private static double convertkWhPerMonthToWatt(String kWhPerMonthAsString, int monthIndex, String errorMessage) {
		double kWhPerMonth = Double.parseDouble(kWhPerMonthAsString);
		// A negative monthly sum is not valid data and is reported with the caller's message.
		if (kWhPerMonth < 0d) {
			throw new IllegalArgumentException(errorMessage);
		}
		// 24 * DAYS_PER_MONTH makes the number of hours per month
		return kWhPerMonth / (24 * DAYS_PER_MONTH[monthIndex]) * 1000;
	}

	/**
	 * Parses English abbreviations such as "Jan" into a 0-based index, so "Jan" is 0 and "Dec" is
	 * 11.
	 */
	private static int getMonthIndexFromString(String abbreviatedMonth) {
		return MONTH_PARSER.parse(abbreviatedMonth).get(ChronoField.MONTH_OF_YEAR) - 1;
	}

	/**
	 * A month with a count of zero becomes NaN, which the zero check then treats as missing data.
	 */
	private static void calculateAverages(double[] ghi, double[] ta, double[] yearsCount) {
		for (int month = 0; month < 12; month++) {
			ghi[month] = ghi[month] / yearsCount[month];
			ta[month] = ta[month] / yearsCount[month];
		}
	}

	/**
	 * Returns as soon as one value has a magnitude above EPSILON; an array of zeros or NaN throws.
	 */
	private static void checkThatArrayIsNotFilledWithZeroes(double[] array, String errorMessage) {
		for (int m = 0; m < array.length; m++) {
			if (Math.abs(array[m]) > EPSILON) {
				return;
			}
		}

		throw new IllegalArgumentException(errorMessage);
	}

	/**
	 * Holds the radiation database name and the year span found in the file, used to label the
	 * data source.
	 */
	static class PVGISDatabase {
		public String name;
		public int startYear;
		public int endYear;

		PVGISDatabase(String name, int startYear, int endYear) {
			this.name = name;
			this.startYear = startYear;
			this.endYear = endYear;
		}
	}
}
