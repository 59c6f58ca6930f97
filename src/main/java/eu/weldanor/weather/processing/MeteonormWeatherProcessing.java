package eu.weldanor.weather.processing;

import eu.weldanor.weather.data.WeatherData;
import eu.weldanor.weather.data.WeatherDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * Static importers for two Meteonorm TMY3 layouts: a monthly text file whose fields sit at fixed
 * line numbers, and an hourly comma-separated file with one row per hour.
 */
public abstract class MeteonormWeatherProcessing extends WeatherProcessing {

	private static final Logger LOGGER = Logger.getLogger(MeteonormWeatherProcessing.class.getName());

	/**
	 * Import climate data of a TMY3 file provided by Meteonorm
	 * 
	 * @param monthlyTMYPath Location of the monthly TMY3 file
	 * 
	 * @throws IOException if the given path is impossible to read
	 */

	public static WeatherDataSet importMonthlyTMY3(Path monthlyTMYPath) throws IOException {

		Objects.requireNonNull(monthlyTMYPath);

		// Climate data
		// Global solar irradiance (W.m-2)
		double[] gh;
		// Direct normal solar irradiance W.m-2
		double[] gbn;
		// Diffuse horizontal solar irradiance (W.m-2)
		double[] gdh;
		// Ambient temperature (°C)
		double[] ta;
		// Dew point temperature (°C)
		double[] tdp;
		// Wind speed (m.s-1)
		double[] wspeed;
		// Wind direction (0=North)
		double[] wdir;
		// Relative humidity of air as a ratio (range: 0-1)
		double[] rH;
		// Atmospheric pressure in (hPa)
		double[] patm;
		// Cloud cover (%)
		double[] ncloud;

		// Get data from Meteonorm
		String locName = null;
		double latitude = 0;
		double longitude = 0;
		double altitude = 0;
		TemporalAmount timeStep = Period.ofMonths(1);
		// Every series gets this fixed start, 2005-01-01 00:30, whatever period the file covers;
		// here the step is one calendar month.
		LocalDateTime dateStart = LocalDateTime.of(2005, 1, 1, 0, 30);
		String dataSource = "meteonorm tmy3 file 2000-2009";
		WeatherData.AcquisitionMethodWeather acquisitionMethod = WeatherData.AcquisitionMethodWeather.TYPICAL_METEOROLOGICAL_YEAR;

		gh = new double[12];
		gbn = new double[12];
		gdh = new double[12];
		ncloud = new double[12];
		ta = new double[12];
		tdp = new double[12];
		wspeed = new double[12];
		wdir = new double[12];
		rH = new double[12];
		patm = new double[12];

		// ISO-8859-1 maps every byte to a character, so decoding never fails, whatever bytes the
		// file holds.
		try (BufferedReader monthlyTMY3Reader = Files.newBufferedReader(monthlyTMYPath, StandardCharsets.ISO_8859_1);
				LineNumberReader lineReader = new LineNumberReader(monthlyTMY3Reader)) {

			String[] values;
			int currentLineNumber;

			// Numbering from 1 makes getLineNumber() equal the file line number of the next
			// readLine(), so this loop reads lines 1 to 15.
			lineReader.setLineNumber(1);

			// Header lines, containing the location of the weather station
			while ((currentLineNumber = lineReader.getLineNumber()) < 16) {

				String currentLine = lineReader.readLine();
				if (currentLine == null) {
					throw new IllegalArgumentException(
							"Incomplete Meteonorm file. " + monthlyTMYPath + " should have at least 46 lines.");
				}

				switch (currentLineNumber) {

				// name of the location
				case 4:
					// Line 4 holds "key = name"; the name is the text after " = ".
					values = currentLine.split(" = ");
					locName = values[1];
					break;

				// position of the weather station
				case 5:
					// Fields are split on comma plus space, so a decimal comma inside a number
					// survives this split and only becomes a dot afterwards; each field is "key =
					// value".
					values = currentLine.split(", ");
					latitude = Double.parseDouble(values[0].replace(",", ".").split(" = ")[1]);
					longitude = Double.parseDouble(values[1].replace(",", ".").split(" = ")[1]);
					altitude = Double.parseDouble(values[2].replace(",", ".").split(" = ")[1]);
					break;
				}

			}

			// IRRADIANCES
			parseTMY3MonthlyIrradiancesAndFillArrays(lineReader, gh, gbn, gdh, ncloud);

			// TEMPERATURES
			// 7 lines of empty data
			while (lineReader.getLineNumber() < 35)
				if (lineReader.readLine() == null)
					throw new IllegalArgumentException(
							"Incomplete Meteonorm file. " + monthlyTMYPath + " should have at least 46 lines.");

			// Lines 28 to 34 were skipped just above, so the temperature block starts at line 35.
			parseTMY3MonthlyTemperaturesAndFillArrays(lineReader, ta, tdp, wspeed, wdir, rH, patm);

		}

		LOGGER.info(String.format(
				"Import of monthly weather data from Meteonorm file %s corresponding to location: %s (latitude: %s°, longitude: %s°)",
				monthlyTMYPath, locName, latitude, longitude));

		// A null marks a series the monthly file lacks; the sixth argument, precipitation, is null
		// here but filled by the hourly import.
		return new WeatherDataSet(locName, latitude, longitude, altitude,
				new WeatherData.DirectNormalIrradiance(gbn, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.DiffuseHorizontalIrradiance(gdh, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.GlobalHorizontalIrradiance(gh, timeStep, dateStart, dataSource, "monthly_meteonorm",
						acquisitionMethod),
				new WeatherData.Ncloud(ncloud, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.AtmosphericPressure(patm, timeStep, dateStart, dataSource, acquisitionMethod), null,
				new WeatherData.RelativeHumidity(rH, timeStep, dateStart, dataSource, acquisitionMethod), null,
				new WeatherData.AmbientTemperature(ta, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.DewPointTemperature(tdp, timeStep, dateStart, dataSource, acquisitionMethod), null,
				new WeatherData.WindDirection(wdir, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.WindSpeed(wspeed, timeStep, dateStart, dataSource, acquisitionMethod));

	}

	// Reads the monthly temperature block (one line per month) up to line 47
	private static void parseTMY3MonthlyTemperaturesAndFillArrays(LineNumberReader lineReader, double[] ta,
			double[] tdp, double[] wspeed, double[] wdir, double[] rH, double[] patm) throws IOException {
		// Entered at line 35, so lines 35 to 46 give m = 0 to 11 in January-to-December order.
		// Columns are tab-separated and column 0 is not read.
		int m = 0;
		while (lineReader.getLineNumber() < 47) {
			String[] values = lineReader.readLine().split("\t");
			ta[m] = Double.parseDouble(values[1].trim());
			tdp[m] = Double.parseDouble(values[2].trim());
			rH[m] = Double.parseDouble(values[3].trim());
			patm[m] = Double.parseDouble(values[4].trim());
			wdir[m] = Double.parseDouble(values[5].trim());
			wspeed[m] = Double.parseDouble(values[6].trim());
			m++;
		}
	}

	// Reads the monthly irradiance block (one line per month) up to line 28
	private static void parseTMY3MonthlyIrradiancesAndFillArrays(LineNumberReader lineReader, double[] gh,
			double[] gbn, double[] gdh, double[] ncloud) throws IOException {
		// Entered at line 16, so lines 16 to 27 give m = 0 to 11. Cloud cover comes from column 6;
		// columns 4 and 5 are not read.
		int m = 0;
		while (lineReader.getLineNumber() < 28) {
			String[] values = lineReader.readLine().split("\t");
			gh[m] = Double.parseDouble(values[1].trim());
			gbn[m] = Double.parseDouble(values[2].trim());
			gdh[m] = Double.parseDouble(values[3].trim());
			ncloud[m] = Double.parseDouble(values[6].trim());
			m++;
		}
	}

	/**
	 * Import climate data of a TMY3 file provided by Meteonorm with hourly data
	 * 
	 * @param hourlyTMYPath Location of the hourly TMY3 file
	 * 
	 * @throws IOException if the given path is impossible to read
	 */
	public static WeatherDataSet importHourlyTMY3(Path hourlyTMYPath) throws IOException {

		Objects.requireNonNull(hourlyTMYPath);

		// Climate data
		// Global solar irradiance (W.m-2)
		double[] gh;
		// Direct normal solar irradiance W.m-2
		double[] gbn;
		// Diffuse horizontal solar irradiance (W.m-2)
		double[] gdh;
		// Ambient temperature (°C)
		double[] ta;
		// Dew point temperature (°C)
		double[] tdp;
		// Wind speed (m.s-1)
		double[] wspeed;
		// Wind direction (0=North)
		double[] wdir;
		// Relative humidity of air as a ratio (range: 0-1)
		double[] rH;
		// Atmospheric pressure in (hPa)
		double[] patm;
		// Cloud cover (%)
		double[] ncloud;
		// Precipitation
		double[] precipitation;

		// Get data from Meteonorm
		String locName = null;
		double latitude = 0;
		double longitude = 0;
		double altitude = 0;
		// Same fixed start as the monthly import, stepping one hour.
		TemporalAmount timeStep = Duration.ofHours(1);
		LocalDateTime dateStart = LocalDateTime.of(2005, 1, 1, 0, 30);
		String dataSource = "meteonorm tmy3 file 2000-2009";
		WeatherData.AcquisitionMethodWeather acquisitionMethod = WeatherData.AcquisitionMethodWeather.TYPICAL_METEOROLOGICAL_YEAR;

		gh = new double[8760];
		gbn = new double[8760];
		gdh = new double[8760];
		ta = new double[8760];
		tdp = new double[8760];
		wspeed = new double[8760];
		wdir = new double[8760];
		rH = new double[8760];
		ncloud = new double[8760];
		patm = new double[8760];
		precipitation = new double[8760];

		int hour = 0;

		// Without a charset, Files.newBufferedReader decodes UTF-8 and throws
		// MalformedInputException on byte sequences invalid in UTF-8, unlike the monthly reader.
		try (LineNumberReader lineReader = new LineNumberReader(Files.newBufferedReader(hourlyTMYPath))) {

			String[] values = null;
			String currentLine;
			// Line 1 is a comma-separated station record (name in field 1, latitude, longitude and
			// altitude in fields 4 to 6); line 2 is read and dropped.
			lineReader.setLineNumber(1);

			while (lineReader.getLineNumber() < 3) {
				// First 2 lines
				if (lineReader.getLineNumber() == 1) {
					currentLine = lineReader.readLine();
					values = currentLine.split(",");

					locName = values[1];
					latitude = Double.parseDouble(values[4]);
					longitude = Double.parseDouble(values[5]);
					altitude = Double.parseDouble(values[6]);
				} else if (lineReader.readLine() == null)
					// A file of one line has no hours, which the count check below refuses.
					break;
			}

			// Each remaining line is one hour and its index is the hour of the year. An 8761st row
			// overruns the arrays with ArrayIndexOutOfBoundsException before the count check
			// below.
			while ((currentLine = lineReader.readLine()) != null) {
				values = currentLine.split(",");

				gh[hour] = Double.parseDouble(values[4].trim());
				gbn[hour] = Double.parseDouble(values[7].trim());
				gdh[hour] = Double.parseDouble(values[10].trim());
				ncloud[hour] = Double.parseDouble(values[25].trim());
				ta[hour] = Double.parseDouble(values[31].trim());
				tdp[hour] = Double.parseDouble(values[34].trim());
				rH[hour] = Double.parseDouble(values[37].trim());
				patm[hour] = Double.parseDouble(values[40].trim());
				wdir[hour] = Double.parseDouble(values[43].trim());
				wspeed[hour] = Double.parseDouble(values[46].trim());
				precipitation[hour] = Double.parseDouble(values[64].trim());

				hour++;
			}

			// 8760 = 365 × 24. This rejects files with fewer rows; a leap-year file with 8784 rows
			// has already failed in the loop.
			if (hour != 8760) {
				throw new IllegalArgumentException(
						"Incomplete Meteonorm file. " + hourlyTMYPath + " should have exactly 8760 lines.");
			}
		}

		LOGGER.info(String.format(
				"Import of hourly weather data from Meteonorm file %s corresponding to location:%s (latitude: %s°, longitude: %s°)",
				hourlyTMYPath, locName, latitude, longitude));

		return new WeatherDataSet(locName, latitude, longitude, altitude,
				new WeatherData.DirectNormalIrradiance(gbn, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.DiffuseHorizontalIrradiance(gdh, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.GlobalHorizontalIrradiance(gh, timeStep, dateStart, dataSource, "meteonorm",
						acquisitionMethod),
				new WeatherData.Ncloud(ncloud, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.AtmosphericPressure(patm, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.Precipitation(precipitation, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.RelativeHumidity(rH, timeStep, dateStart, dataSource, acquisitionMethod), null,
				new WeatherData.AmbientTemperature(ta, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.DewPointTemperature(tdp, timeStep, dateStart, dataSource, acquisitionMethod), null,
				new WeatherData.WindDirection(wdir, timeStep, dateStart, dataSource, acquisitionMethod),
				new WeatherData.WindSpeed(wspeed, timeStep, dateStart, dataSource, acquisitionMethod));

	}

}
