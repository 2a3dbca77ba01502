package coop.guenoa.wsafip;

import java.util.Date;

/**
 * Ejemplo de uso: autoriza la próxima factura A del punto de venta 1 y la vuelve a leer;
 * luego consulta un CUIT en el padrón.
 * Usa el certificado de prueba de stubs/ y las URL de homologación de AFIP.
 */
public class Ejemplo {

	public static void main(String[] args) throws Exception {
		Wsfev1 ws = new Wsfev1("https://wsaahomo.afip.gov.ar/ws/services/LoginCms",
				"https://wswhomo.afip.gov.ar/wsfev1/service.asmx?WSDL", "20267565393",
				"stubs/prueba.crt", "stubs/prueba.key", "target");
		int ultimo = ws.CompUltimoAutorizado(1, 1);
		System.out.println("Último comprobante autorizado: " + ultimo);

		ws.setDEBUG(true);
		// The amounts must add up: 361.5 = 300 + 52.5 + 9. The IVA lines give 42 + 10.5 = 52.5 on
		// bases 200 + 100 = 300, and the 3% tribute on 300 gives 9.
		ws.crearFactura(false, "80", "30500010912", 1, 1, ultimo + 1, ultimo + 1, 361.5, 0, 300, 52.5, 9, 0,
				new Date(), null, null, null, "PES", 1);
		ws.AgregarIva(5, 200, 42);
		ws.AgregarIva(4, 100, 10.5);
		ws.AgregarTributo(99, "Impuesto municipal", 300, 3, 9);
		ws.CAESolicitar();
		System.out.println("CAE " + ws.getCAE() + ", vence " + ws.getFechaVencimientoCAE());

		System.out.println(ws.getUltimoComprobante(1, 1, ultimo + 1));

		System.out.println(new Padron().consultar("30-50001091-2"));
	}
}
