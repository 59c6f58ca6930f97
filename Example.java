/*
 * Turns a latitude and longitude into two hourly climate files. PVGIS monthly means are imported
 * and then expanded to an hourly year through INSEL. A sky temperature is added to that year, and
 * it is written both as a .cli file and as an INSEL hourly data file named after the location.
 * Both outputs go into the folder given as the third argument.
 */
import eu.weldanor.weather.data.WeatherDataSet;
import eu.weldanor.weather.processing.InselWeatherProcessing;
import eu.weldanor.weather.processing.PVGISWeatherProcessing;
import eu.weldanor.weather.processing.WeatherProcessing;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Example: climate files for a place from PVGIS monthly data, made hourly with INSEL.
 * Arguments: latitude longitude output-folder (the folder also caches the downloads).
 */
public class Example {

    public static void main(String[] args) throws Exception {
        double latitude = Double.parseDouble(args[0]);
        double longitude = Double.parseDouble(args[1]);
        Path folder = Files.createDirectories(Path.of(args[2]));

        // No location name is passed, so the name printed at the end is whatever the data set
        // reports for these coordinates.
        WeatherDataSet monthly = PVGISWeatherProcessing.importPVGISData(null, latitude, longitude, folder);
        WeatherDataSet hourly = InselWeatherProcessing.generateHourlyFromMonthlyValues(monthly, folder);
        // Sky temperature is stored on the hourly data set itself and is read back later through
        // getSkyTemperature.
        WeatherProcessing.computeTsky(hourly);

        Path cliFile = folder.resolve(hourly.getFilenameFriendlyLocationName() + ".cli");
        Path inselFile = folder.resolve(hourly.getFilenameFriendlyLocationName() + "_hourly.dat");
        // false keeps the ambient temperature column and true leaves it out. The call is refused
        // for a data set without direct normal irradiance.
        WeatherProcessing.writeCliHourlyFile(hourly, cliFile, false);
        InselWeatherProcessing.writeInselHourlyWeatherFile(hourly, inselFile);

        System.out.println("Location: " + hourly.getLocation() + " (" + latitude + ", " + longitude + ")");
        System.out.println("Wrote " + cliFile);
        System.out.println("Wrote " + inselFile);
    }
}
