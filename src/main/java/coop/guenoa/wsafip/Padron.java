package coop.guenoa.wsafip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class Padron {

	public String consultar(String cuit) throws MalformedURLException, IOException {

		StringBuilder response;

		// Hyphens are stripped so a formatted CUIT such as "20-12345678-9" is requested as
		// "20123456789". The system property padron.url can point the lookup at another server.
		URL url = new URL(System.getProperty("padron.url", "https://soa.afip.gob.ar/sr-padron/v2/persona/")
				+ cuit.replace("-", ""));

		// The stream closes even if reading fails; readLine drops line breaks, so lines are joined
		// with no separator.
		try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
			String inputLine;
			response = new StringBuilder();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
		}

		return response.toString();
	}
}
