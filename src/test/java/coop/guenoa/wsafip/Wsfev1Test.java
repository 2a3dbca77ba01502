/*
 * Tests Wsfev1 with one instance built once and shared by every test. Each test asks
 * CompUltimoAutorizado for the last number of a voucher type and point of sale, then authorizes
 * the next number. Tests use points of sale 1 to 5 so their numbering never collides. A voucher is
 * authorized by calling crearFactura, adding IVA and tributos, then CAESolicitar, and is read back
 * with getCAE.
 */
package coop.guenoa.wsafip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coop.guenoa.wsafip.excepcion.ExceptionWsfev1;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.python.core.PyException;

/**
 * Pruebas de Wsfev1 contra el stand-in de pyafipws en stubs/pyafipws.
 */
public class Wsfev1Test {

	private static final String WSAA = "https://wsaahomo.afip.gov.ar/ws/services/LoginCms";
	private static final String WSFE = "https://wswhomo.afip.gov.ar/wsfev1/service.asmx?WSDL";
	private static Wsfev1 ws;

	@BeforeClass
	public static void conectar() {
		ws = new Wsfev1(WSAA, WSFE, "20267565393", "stubs/prueba.crt", "stubs/prueba.key", "target");
	}

	/** Factura de productos de 361,50: dos alícuotas de IVA y un tributo. */
	private static int facturarProductos(int punto_vta, int numero) throws ExceptionWsfev1 {
		// The amounts add up: 300 + 52.5 + 9 = 361.5. The IVA total is 42 + 10.5 = 52.5, and the
		// tributo of 9 is 3 on a base of 300.
		ws.crearFactura(false, "80", "30500010912", 1, punto_vta, numero, numero, 361.5, 0, 300, 52.5, 9, 0,
				new Date(), null, null, null, "PES", 1);
		ws.AgregarIva(5, 200, 42);
		ws.AgregarIva(4, 100, 10.5);
		ws.AgregarTributo(99, "Impuesto municipal", 300, 3, 9);
		ws.CAESolicitar();
		return numero;
	}

	@Test(expected = PyException.class)
	public void sinClavePrivadaNoConecta() {
		// The only change from the valid setup is the missing key, which must raise a PyException.
		new Wsfev1(WSAA, WSFE, "20267565393", "stubs/prueba.crt", "stubs/no-existe.key", "target");
	}

	@Test
	public void facturaDeProductosAutorizadaYConsultada() throws Exception {
		int numero = facturarProductos(1, ws.CompUltimoAutorizado(1, 1) + 1);
		assertTrue(ws.getCAE().matches("\\d{14}"));
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// The expected expiry is ten days from now (10 × 86,400,000 ms), compared as yyyyMMdd
		// only, so the time of day doesn't matter.
		assertEquals(fmt.format(new Date(System.currentTimeMillis() + 10 * 86400000L)),
				fmt.format(ws.getFechaVencimientoCAE()));
		assertEquals(numero, ws.CompUltimoAutorizado(1, 1));

		String cae = ws.getCAE();
		Hashtable<String, String> cbte = ws.getUltimoComprobante(1, 1, numero);
		assertEquals(String.valueOf(numero), cbte.get("cbteNro"));
		assertEquals("30500010912", cbte.get("nroDoc"));
		assertEquals(361.5, Double.parseDouble(cbte.get("impTotal")), 0.001);
		assertEquals(cae, cbte.get("CAE"));
		// An empty err means the lookup succeeded; comprobanteInexistente checks the opposite
		// case.
		assertEquals("", cbte.get("err"));
	}

	@Test
	public void facturaDeServiciosAutorizada() throws Exception {
		Date hoy = new Date();
		int numero = ws.CompUltimoAutorizado(11, 2) + 1;
		// A type-11 voucher with every date set to today, no IVA, and a total equal to the neto of
		// 1500.
		ws.crearFactura(true, "96", "25123456", 11, 2, numero, numero, 1500, 0, 1500, 0, 0, 0, hoy, hoy, hoy, hoy,
				"PES", 1);
		ws.CAESolicitar();
		assertTrue(ws.getCAE().matches("\\d{14}"));
	}

	@Test
	public void numeroRepetidoRechazado() throws Exception {
		int numero = facturarProductos(3, ws.CompUltimoAutorizado(1, 3) + 1);
		try {
			// Sends the number that was just authorized again, which must throw.
			facturarProductos(3, numero);
			fail("se autorizó dos veces el mismo número");
		} catch (ExceptionWsfev1 e) {
			assertTrue(e.getMessage(), e.getMessage().contains("proximo a autorizar"));
		}
		// After the rejection, the CAE is cleared and the last authorized number stays the same.
		assertEquals("", ws.getCAE());
		assertEquals(numero, ws.CompUltimoAutorizado(1, 3));
	}

	@Test
	public void modoDebugGuardaRequestYResponse() throws Exception {
		// Debug mode writes these two files in the working directory. The finally block turns
		// debug off again and deletes them, because ws is shared with the other tests.
		File request = new File("xmlrequest.xml"), response = new File("xmlresponse.xml");
		ws.setDEBUG(true);
		try {
			facturarProductos(4, ws.CompUltimoAutorizado(1, 4) + 1);
			assertTrue(request.length() > 0);
			assertTrue(response.length() > 0);
		} finally {
			ws.setDEBUG(false);
			request.delete();
			response.delete();
		}
	}

	@Test
	public void comprobanteInexistente() {
		Hashtable<String, String> cbte = ws.getUltimoComprobante(1, 5, 99999);
		assertFalse(cbte.get("err").isEmpty());
		assertEquals("", cbte.get("CAE"));
	}
}
