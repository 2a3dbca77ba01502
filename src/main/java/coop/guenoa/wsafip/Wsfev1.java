package coop.guenoa.wsafip;

import coop.guenoa.wsafip.excepcion.ExceptionWsfev1;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyString;
import org.python.util.PythonInterpreter;

/**
 * Implementación del web service wsfev1, para la emisión de facturas electrónicas.
 * Se realiza a través de la ejecución de pyafipws a través de jython.
 */
public class Wsfev1 {

	/**
	 * All methods share this interpreter's global names (wsaa, wsfev1, tipo_cbte, base_imp and
	 * others), and each call overwrites the values left by the previous one.
	 */
	private final PythonInterpreter interp;
	private boolean DEBUG = false;
	
	/**
	 * Constructor de la clase Wsfev1
	 * 
	 * @param wsaa_url url del webservice web service de autenticación
	 * @param wsfe_url url del webservice de Factura electronica de AFIP
	 * @param cuit em modo single, cuit autenticando
	 * @param crt_file path al certificado, en modo single
	 * @param key_file path a la clave privada asociada al certificado en modo single
	 * @param dir_cache path al cache de tokens
	 */
	public Wsfev1(String wsaa_url, String wsfe_url, String cuit, String crt_file, String key_file, String dir_cache) {
		interp =  new PythonInterpreter();
		interp.exec("import sys");
		interp.exec("print sys.version");
		interp.exec("from pyafipws.wsaa import WSAA");
		interp.exec("from pyafipws.wsfev1 import WSFEv1");
		
		// Instanciar la clase WSAA (Web Service de Autenticación y Autorización):
		interp.exec("wsaa = WSAA()");
		// Set before Autenticar so that it applies to the authentication call.
		interp.exec("wsaa.LanzarExcepciones = True");
		
		// Llamar al web service para autenticar:        
		interp.set("wsaa_url", new PyString(wsaa_url));
		// The cache directory is also passed to Conectar below.
		interp.set("cache", new PyString(dir_cache));
		// Las rutas se pasan como variables para no interpretarlas como código Python
		interp.set("crt_file", new PyString(crt_file));
		interp.set("key_file", new PyString(key_file));
		// Requests a ticket for the "wsfe" service. It must run before Token and Sign are copied
		// from wsaa.
		interp.exec("ta = wsaa.Autenticar( \"wsfe\", crt_file, key_file, wsaa_url, cache = cache , debug=True)");

		// Devuelve: ta (ticket de acceso, con atributos: .token.signature, .expirationtime, etc.)
		
		// Instanciar el cliente del web service de factura electrónica:
		interp.exec("wsfev1 = WSFEv1()");
		interp.set("cuit", new PyString(cuit));
		
		// inicializo la conexion con el webservice
		interp.exec("wsfev1.Cuit = cuit ");
		// Token and Sign are read from wsaa after Autenticar, so the authentication steps above
		// must not move after these lines.
		interp.exec("wsfev1.Token = wsaa.Token");
		interp.exec("wsfev1.Sign = wsaa.Sign");
		interp.set("wsfe_url", new PyString(wsfe_url));
		interp.exec("wsfev1.Conectar(cache, wsfe_url)");

		
	}
	
	/**
	 * CrearFactura
	 * 
	 * @param servicio Booleano, true si se factura un servicio, false si es producto
	 * @param tipo_doc Tipo de documento del receptor "CUIT", "DNI", "80" (CUIT), etc.
	 * @param nro_doc Número de documento del receptor
	 * @param tipo_cbte Tipo de comprobante
	 * @param punto_vta Punto de venta
	 * @param cbt_desde Número de comprobante de inicio del rango
	 * @param cbt_hasta Número de comprobante final del rango
	 * @param imp_total Importe total del comprobante
	 * @param imp_tot_conc Importe neto no gravado
	 * @param imp_neto Importe neto gravado
	 * @param imp_iva Importe de I.V.A.
	 * @param imp_trib Importe total de tributos
	 * @param imp_op_ex Importe exento
	 * @param fecha_cbte Fecha del comprobante yyyyMMdd
	 * @param fecha_venc_pago Fecha de vencimiento. Obligatorio para concepto=2 o 3
	 * @param fecha_serv_desde Fecha de inicio de servicio. Obligatorio para concepto=2 o 3
	 * @param fecha_serv_hasta Fecha de fin de servicio. Obligatorio para concepto=2 o 3
	 * @param moneda_id Código de moneda: PES: pesos, 060: dólar Estadounidense, etc.
	 * @param moneda_ctz Cotización de la moneda
	 */
	public void crearFactura(boolean servicio, String tipo_doc, String nro_doc, int tipo_cbte, int punto_vta,
			int cbt_desde, int cbt_hasta, double imp_total, double imp_tot_conc, double imp_neto, double imp_iva,
			double imp_trib, double imp_op_ex, 
			Date fecha_cbte, Date fecha_venc_pago, Date fecha_serv_desde, Date fecha_serv_hasta, 
			String moneda_id, double moneda_ctz) {

		// Proceso de facturación:
		   
		// Establecer los valores de la factura a autorizar:
		// Concepto (1: Productos, 2: Servicios, 3: Productos y Servicios)
		interp.set("concepto", new PyString(servicio ? "2" : "1"));
		
		// Datos del receptor
		interp.set("tipo_doc", new PyString(tipo_doc));
		interp.set("nro_doc", new PyString(nro_doc));
		
		// Número de comprobante
		interp.set("tipo_cbte", new PyInteger(tipo_cbte));
		// These same names are reused by CompUltimoAutorizado, so calling that method overwrites
		// them.
		interp.set("punto_vta", new PyInteger(punto_vta));
		interp.set("cbt_desde", new PyInteger(cbt_desde));
		interp.set("cbt_hasta", new PyInteger(cbt_hasta));
		
		// Importes
		interp.set("imp_total", new PyFloat(imp_total));
		interp.set("imp_tot_conc", new PyFloat(imp_tot_conc)); // Neto No Gravado
		interp.set("imp_neto", new PyFloat(imp_neto)); // Neto Gravado
		interp.set("imp_iva", new PyFloat(imp_iva)); // IVA liquidado
		interp.set("imp_trib", new PyFloat(imp_trib)); // Tributos
		interp.set("imp_op_ex", new PyFloat(imp_op_ex)); // Exento
		
		// Fechas en formato aaaammdd
		String fecha_cbte_formateada = formatTime(fecha_cbte, "yyyyMMdd");
		// fecha_cbte must not be null, or formatTime throws NullPointerException.
		interp.set("fecha_cbte",  new PyString(fecha_cbte_formateada));
		
		// Fecha de vencimiento y de servicio (obligatorio para concepto 2 y 3)
		if (servicio) {
			// When servicio is true, all three dates must be non-null.
			interp.set("fecha_venc_pago", new PyString(formatTime(fecha_venc_pago, "yyyyMMdd")));
			interp.set("fecha_serv_desde", new PyString(formatTime(fecha_serv_desde, "yyyyMMdd")));
			interp.set("fecha_serv_hasta", new PyString(formatTime(fecha_serv_hasta, "yyyyMMdd")));
		} else {
			// These are reset to None because the globals persist, so dates from an earlier
			// service invoice would otherwise be sent with a product invoice.
			interp.exec("fecha_venc_pago = fecha_serv_desde = fecha_serv_hasta = None");
		}
		
		interp.set("moneda_id", new PyString(moneda_id));
		interp.set("moneda_ctz", new PyFloat(moneda_ctz));
		
		// Crear la factura electrónica:
		interp.exec("ok = wsfev1.CrearFactura(concepto, tipo_doc, nro_doc, tipo_cbte, punto_vta, cbt_desde, cbt_hasta, imp_total, imp_tot_conc, imp_neto, imp_iva, imp_trib, imp_op_ex, fecha_cbte, fecha_venc_pago, fecha_serv_desde, fecha_serv_hasta, moneda_id, moneda_ctz)");
	}

	/**
	 * The output depends on the JVM default time zone, so a date near midnight can format as the
	 * neighbouring day. A null time throws NullPointerException.
	 */
	private String formatTime(Date time, String format) {
		SimpleDateFormat simpleformat = new SimpleDateFormat(format);
		return simpleformat.format(time);
	}
	
	/**
	 * Returns a java.sql.Timestamp typed as Date. An empty or unparsable value throws
	 * ParseException.
	 */
	private Date getTimestamp(String value, String format) throws ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date = dateFormat.parse(value);
		return new Timestamp(date.getTime());
	}
	
	
	/**
	 * CompUltimoAutorizado, obtiene el último comprobante autorizado
	 * @param tipo_cbte Tipo de comprobante (ej. 1 para Factura A)
	 * @param punto_vta Punto de venta (ej. 1)
	 */
	public int CompUltimoAutorizado(int tipo_cbte, int punto_vta) { 
	
		
		interp.set("tipo_cbte", new PyInteger(tipo_cbte));
		interp.set("punto_vta", new PyInteger(punto_vta));
		interp.exec("cbte_nro = wsfev1.CompUltimoAutorizado(tipo_cbte, punto_vta)");
		// long() accepts either a number or a numeric string. An empty string makes it raise an
		// error.
		interp.exec("cbte_nro = long(cbte_nro)");
		
		// The value is unboxed on return to int.
		return interp.get("cbte_nro", Integer.class);
	}
	
	/**
	 * AgregarTributo, adiciona información de tributos a la factura
	 * @param tributo_id Código de tributo según tabla (99. Impuestos internos, 4. IIBB, 3. Municipales, etc.)
	 * @param desc Descripción
	 * @param base_imp Base imponible para el cálculo de tributos
	 * @param alic Alícuota (porcentaje)
	 * @param importe Importe total
	 */
	public void AgregarTributo(int tributo_id, String desc, double base_imp, double alic, double importe) {
		// Agrego los tributos si los hubiere 
        interp.set("tributo_id", new PyInteger(tributo_id));
        interp.set("desc", new PyString(desc));
        // base_imp and importe share their global names with AgregarIva. Each call adds one entry
        // and should come after crearFactura and before CAESolicitar.
        interp.set("base_imp", new PyFloat(base_imp));
        interp.set("alic", new PyFloat(alic));
        interp.set("importe", new PyFloat(importe));
		interp.exec("wsfev1.AgregarTributo(tributo_id, desc, base_imp, alic, importe)");
	}

	/**
	 * AgregarIva
	 *
	 * @param iva_id Tipo de IVA: 21	IVA 21%, 5	IVA 10.5%, 99	IVA Libre, 9	IVA Reducido a 5%, etc.
	 * @param base_imp Base imponible para el cálculo de tributos
	 * @param importe Importe total
	 */
	public void AgregarIva(int iva_id, double base_imp, double importe) {
		interp.set("iva_id", new PyInteger(iva_id));
		interp.set("base_imp", new PyFloat(base_imp));
		interp.set("importe", new PyFloat(importe));
		interp.exec("wsfev1.AgregarIva(iva_id, base_imp, importe)");
	}
	
	/**
	 * CAESolicitar, solicitud de CAE. 
	 * Debe ejecutarse luego de CrearFactura y AgregarIva/Tributo
	 * @throws ExceptionWsfev1 
	 */
	public void CAESolicitar() throws ExceptionWsfev1 {
		interp.exec("wsfev1.CAESolicitar()");
		
		if (DEBUG) {
			interp.exec("print \"Resultado\", wsfev1.Resultado");
			interp.exec("print \"Reproceso\", wsfev1.Reproceso");
			interp.exec("print \"CAE\", wsfev1.CAE");
			interp.exec("print \"Vencimiento\", wsfev1.Vencimiento");
	
	
			// Written to the working directory and overwritten on every call; the with closes each file,
			// since Jython does not close an unreferenced file at once.
			interp.exec("with open(\"xmlrequest.xml\",\"wb\") as f: f.write(wsfev1.XmlRequest)");
			interp.exec("with open(\"xmlresponse.xml\",\"wb\") as f: f.write(wsfev1.XmlResponse)");        
		}

		// The error list is checked whether or not DEBUG is set. Any entry at all makes the
		// request fail with an exception.
		interp.exec("err = wsfev1.Errores");
		PyList err = interp.get("err", PyList.class);
		if (!err.isEmpty()) {
			// The message is the string form of the whole error list.
			throw new ExceptionWsfev1(err.toString());
		}
	}
	
	/**
	 * getCAE, recuperar el CAE resultante de la invocación "CAESolicitar"
	 */
	public String getCAE() {
		interp.exec("cae = wsfev1.CAE");
		return interp.get("cae", String.class);
	}
	
			
	/**
	 * getFechaVencimientoCAE, recuperar la fecha de vencimiento del CAE resultante de la invocación "CAESolicitar"
	 */
	public Date getFechaVencimientoCAE() throws ParseException {
		interp.exec("venc_cae = wsfev1.Vencimiento");
		// Vencimiento is parsed as yyyyMMdd. A missing CAE leaves nothing parsable, which raises
		// ParseException.
		return this.getTimestamp(interp.get("venc_cae", String.class), "yyyyMMdd");
	}

	
	public boolean isDEBUG() {
		return DEBUG;
	}

	public void setDEBUG(boolean dEBUG) {
		DEBUG = dEBUG;
	}

    public Hashtable<String, String> getUltimoComprobante(int tipo_cbte, int punto_vta, int cbte_nro) {
        // These ints are converted implicitly by set, and they overwrite the globals used by the
        // other methods.
        interp.set("tipo_cbte", tipo_cbte);
        interp.set("punto_vta", punto_vta);
        interp.set("cbte_nro", cbte_nro);

        interp.exec("wsfev1.CompConsultar(tipo_cbte, punto_vta, cbte_nro)");
        // Parses the last response so that ObtenerTagXml can read DocTipo and DocNro below.
        interp.exec("wsfev1.AnalizarXml(\"XmlResponse\")");

        interp.exec("fechaCbte =  wsfev1.FechaCbte");
        interp.exec("cbteNro =  wsfev1.CbteNro");
        interp.exec("puntoVenta =  wsfev1.PuntoVenta");
        interp.exec("tipoDoc = wsfev1.ObtenerTagXml('DocTipo')");
        interp.exec("nroDoc =  wsfev1.ObtenerTagXml('DocNro')");
        interp.exec("impTotal = wsfev1.ImpTotal");

        interp.exec("CAE = wsfev1.CAE");
        interp.exec("vencimiento =  wsfev1.Vencimiento");
        interp.exec("emisionTipo =  wsfev1.EmisionTipo");
        // This overwrites the err name that CAESolicitar also uses, this time with ErrMsg.
        interp.exec("err = wsfev1.ErrMsg");

        Hashtable<String, String> contenedor = new Hashtable<>();
        // Every value is stored as its string form, so an empty Python attribute shows up as
        // "None" rather than as a missing key.
        contenedor.put("fechaCbte", interp.get("fechaCbte").toString());
        contenedor.put("cbteNro", interp.get("cbteNro").toString());
        contenedor.put("puntoVenta", interp.get("puntoVenta").toString());
        contenedor.put("tipoDoc", interp.get("tipoDoc").toString());
        contenedor.put("nroDoc", interp.get("nroDoc").toString());
        contenedor.put("impTotal", interp.get("impTotal").toString());

        contenedor.put("CAE", interp.get("CAE").toString());
        contenedor.put("vencimiento", interp.get("vencimiento").toString());
        contenedor.put("emisionTipo", interp.get("emisionTipo").toString());
        contenedor.put("err", interp.get("err").toString());

        return contenedor;
    }
}
