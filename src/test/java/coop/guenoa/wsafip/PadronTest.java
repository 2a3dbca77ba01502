/*
 * Starts the local padron HTTP server on a free port and points the padron.url system property at
 * its persona path. It then checks that a listed CUIT returns its name and that an unknown CUIT
 * throws IOException.
 */
package coop.guenoa.wsafip;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.junit.Test;

import padron.PadronServer;

public class PadronTest {

	@Test
	public void consultaPorCuit() throws Exception {
		HttpServer servidor = PadronServer.iniciar(0);
		System.setProperty("padron.url", "http://localhost:" + servidor.getAddress().getPort() + "/sr-padron/v2/persona/");
		try {
			assertTrue(new Padron().consultar("20-12345678-6").contains("\"nombre\":\"PEREZ JUAN CARLOS\""));
			try {
				new Padron().consultar("20-99999999-9");
				fail("un CUIT inexistente no lanzó IOException");
			} catch (IOException e) {
				// 404 del padrón
			}
		} finally {
			// Runs even when an assertion fails, so the server is shut down and the property
			// removed.
			servidor.stop(0);
			System.clearProperty("padron.url");
		}
	}
}
