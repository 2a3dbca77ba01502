# Stand-in for pyafipws' WSAA client and AFIP's sign-in service behind it, in process:
# it keeps nothing of the URL and sends nothing. Token and Sign are made from the files.
import base64
import hashlib
import time


class WSAA:

    def __init__(self):
        self.LanzarExcepciones = False
        self.Token = self.Sign = ""

    def Autenticar(self, service, crt, key, wsdl, cache=None, debug=False):
        "Lee el certificado y la clave (si falta un archivo, lanza IOError) y devuelve el ticket de acceso"
        certificado = open(crt).read()
        clave = open(key).read()
        expiracion = time.strftime("%Y-%m-%dT%H:%M:%S", time.localtime(time.time() + 12 * 3600))
        self.Token = base64.b64encode(hashlib.sha1(service + certificado + expiracion).digest())
        self.Sign = base64.b64encode(hashlib.sha1(clave + self.Token).digest())
        return ("<loginTicketResponse><header><service>%s</service><expirationTime>%s</expirationTime>"
                "</header><credentials><token>%s</token><sign>%s</sign></credentials></loginTicketResponse>"
                % (service, expiracion, self.Token, self.Sign))
