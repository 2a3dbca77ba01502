# Stand-in for pyafipws' WSFEv1 client and AFIP's electronic invoicing service behind it,
# in process: it keeps the URL and sends nothing. _autorizados stands for AFIP's records.
import datetime
import itertools
import time
from xml.dom import minidom
from xml.sax.saxutils import escape

# Comprobantes autorizados: (tipo_cbte, punto_vta, cbte_nro) -> factura
_autorizados = {}
_secuencia = itertools.count(1)

CAMPOS = ("concepto", "tipo_doc", "nro_doc", "tipo_cbte", "punto_vta", "cbt_desde", "cbt_hasta",
          "imp_total", "imp_tot_conc", "imp_neto", "imp_iva", "imp_trib", "imp_op_ex", "fecha_cbte",
          "fecha_venc_pago", "fecha_serv_desde", "fecha_serv_hasta", "moneda_id", "moneda_ctz")


def _xml(tag, valor):
    "Elemento XML; una lista de pares (tag, valor) da elementos hijos, y los valores None se omiten"
    if isinstance(valor, list):
        valor = "".join(_xml(t, v) for t, v in valor if v is not None)
    else:
        valor = escape(str(valor))
    return "<%s>%s</%s>" % (tag, valor, tag)


def _difiere(a, b):
    return abs(a - b) >= 0.005


class WSFEv1:

    def __init__(self):
        self.Cuit = self.Token = self.Sign = None
        self.XmlRequest = self.XmlResponse = ""

    def Conectar(self, cache=None, wsdl=None):
        self.wsdl = wsdl
        return True

    def CrearFactura(self, *valores):
        self.factura = dict(zip(CAMPOS, valores), iva=[], tributos=[])
        return True

    def AgregarIva(self, iva_id, base_imp, importe):
        self.factura["iva"].append([("Id", iva_id), ("BaseImp", base_imp), ("Importe", importe)])
        return True

    def AgregarTributo(self, tributo_id, desc, base_imp, alic, importe):
        self.factura["tributos"].append([("Id", tributo_id), ("Desc", desc), ("BaseImp", base_imp),
                                         ("Alic", alic), ("Importe", importe)])
        return True

    def CAESolicitar(self):
        f = self.factura
        self.XmlRequest = _xml("FECAESolicitar", [("Cuit", self.Cuit)] + [(c, f[c]) for c in CAMPOS] + [
            ("Iva", [("AlicIva", i) for i in f["iva"]]), ("Tributos", [("Tributo", t) for t in f["tributos"]])])
        self.Errores = []
        proximo = int(self.CompUltimoAutorizado(f["tipo_cbte"], f["punto_vta"])) + 1
        if f["cbt_desde"] != proximo:
            self.Errores.append("10016: El numero de comprobante desde debe ser el proximo a autorizar (%d)" % proximo)
        if f["cbt_hasta"] < f["cbt_desde"]:
            self.Errores.append("10017: El numero de comprobante hasta no puede ser menor que el desde")
        if _difiere(f["imp_total"], f["imp_tot_conc"] + f["imp_neto"] + f["imp_iva"] + f["imp_trib"] + f["imp_op_ex"]):
            self.Errores.append("10048: El importe total no es la suma de los importes")
        if _difiere(f["imp_iva"], sum(dict(i)["Importe"] for i in f["iva"])):
            self.Errores.append("10023: La suma de las alicuotas de IVA no es igual al importe de IVA")
        if _difiere(f["imp_trib"], sum(dict(t)["Importe"] for t in f["tributos"])):
            self.Errores.append("10024: La suma de los tributos no es igual al importe de tributos")
        self.Reproceso = "N"
        if self.Errores:
            self.Resultado, self.CAE, self.Vencimiento = "R", "", ""
        else:
            fecha = datetime.datetime.strptime(f["fecha_cbte"], "%Y%m%d")
            self.Resultado = "A"
            self.CAE = f["cae"] = "%s%08d" % (time.strftime("%y%m%d"), next(_secuencia))
            self.Vencimiento = f["vencimiento"] = (fecha + datetime.timedelta(10)).strftime("%Y%m%d")
            for nro in range(f["cbt_desde"], f["cbt_hasta"] + 1):
                _autorizados[(f["tipo_cbte"], f["punto_vta"], nro)] = f
        self.XmlResponse = _xml("FECAESolicitarResponse", [
            ("Resultado", self.Resultado), ("Reproceso", self.Reproceso), ("CAE", self.CAE),
            ("CAEFchVto", self.Vencimiento), ("Errores", [("Err", e) for e in self.Errores])])
        return self.CAE

    def CompUltimoAutorizado(self, tipo_cbte, punto_vta):
        return str(max([n for (t, p, n) in _autorizados if (t, p) == (tipo_cbte, punto_vta)] or [0]))

    def CompConsultar(self, tipo_cbte, punto_vta, cbte_nro):
        f = _autorizados.get((tipo_cbte, punto_vta, cbte_nro))
        valores = (f["fecha_cbte"], cbte_nro, punto_vta, f["imp_total"], f["cae"], f["vencimiento"], "CAE") if f else ("",) * 7
        datos = zip(("FechaCbte", "CbteNro", "PuntoVenta", "ImpTotal", "CAE", "Vencimiento", "EmisionTipo"), valores)
        for campo, valor in datos:
            setattr(self, campo, valor)
        self.ErrMsg = "" if f else "602: No existe el comprobante %s-%s-%s" % (tipo_cbte, punto_vta, cbte_nro)
        respuesta = datos + [("DocTipo", f["tipo_doc"]), ("DocNro", f["nro_doc"])] if f else []
        self.XmlResponse = _xml("FECompConsultarResponse", respuesta + [("ErrMsg", self.ErrMsg)])
        return self.CAE

    def AnalizarXml(self, xml="XmlResponse"):
        self.xml = minidom.parseString(getattr(self, xml))
        return True

    def ObtenerTagXml(self, tag):
        nodos = self.xml.getElementsByTagName(tag)
        return "".join(n.data for n in nodos[0].childNodes) if nodos else None
