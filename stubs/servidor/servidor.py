#!/usr/bin/env python3
"""Stand-in for the restaurant's server, for trying the app here: it serves the JSON endpoints the
app calls under /android/mgmfastped, from an in-memory SQLite store seeded from dados.json beside
this file. Orders sent to it are kept on their comanda until it stops.

    python3 stubs/servidor/servidor.py 8080     (listens on 127.0.0.1; the app's IP: 127.0.0.1:8080)
"""
import json
import os
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = "/android/mgmfastped/"
DADOS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "dados.json")


def abre_banco():
    with open(DADOS, encoding="utf-8") as arquivo:
        dados = json.load(arquivo)
    banco = sqlite3.connect(":memory:", check_same_thread=False)
    banco.row_factory = sqlite3.Row
    banco.executescript("""
        CREATE TABLE empresa (nome TEXT);
        CREATE TABLE garcom (id TEXT PRIMARY KEY, nome TEXT, senha TEXT UNIQUE, configSenha TEXT);
        CREATE TABLE comanda (numero TEXT PRIMARY KEY, cliente TEXT, validacao TEXT);
        CREATE TABLE grupo (id TEXT PRIMARY KEY, descricao TEXT);
        CREATE TABLE produto (id TEXT PRIMARY KEY, codigo TEXT, idGrupo TEXT, descricao TEXT,
                              imagem TEXT, preco REAL, pesar TEXT);
        CREATE TABLE opcional (id TEXT, idProduto TEXT, descricao TEXT, preco REAL);
        CREATE TABLE item (comanda TEXT, garcom TEXT, linha TEXT);
        CREATE TABLE cancelamento (comanda TEXT, garcom TEXT, quando TEXT DEFAULT CURRENT_TIMESTAMP);
    """)
    banco.execute("INSERT INTO empresa VALUES (?)", (dados["empresa"],))
    tabelas = {"garcons": ("garcom", "id, nome, senha, configSenha"),
               "comandas": ("comanda", "numero, cliente, validacao"),
               "grupos": ("grupo", "id, descricao"),
               "produtos": ("produto", "id, codigo, idGrupo, descricao, imagem, preco, pesar"),
               "opcionais": ("opcional", "id, idProduto, descricao, preco")}
    for chave, (tabela, colunas) in tabelas.items():
        nomes = [c.strip() for c in colunas.split(",")]
        marcas = ", ".join("?" for _ in nomes)
        banco.executemany(f"INSERT INTO {tabela} ({colunas}) VALUES ({marcas})",
                          [tuple(linha[n] for n in nomes) for linha in dados[chave]])
    return banco


banco = abre_banco()

PRODUTO = """SELECT p.id, p.descricao, p.imagem, p.preco, p.pesar,
                    EXISTS (SELECT 1 FROM opcional o WHERE o.idProduto = p.id) AS temOpcionais
             FROM produto p"""


def produtos(onde, valores):
    linhas = banco.execute(f"{PRODUTO} WHERE {onde} ORDER BY p.descricao", valores).fetchall()
    lista = [dict(linha, temOpcionais=bool(linha["temOpcionais"])) for linha in linhas]
    return {"retorno": bool(lista), "produtos": lista}


def valida_comanda(numero, garcom):
    """The reason a comanda cannot take orders, or None when it can."""
    if banco.execute("SELECT 1 FROM garcom WHERE id = ?", (garcom,)).fetchone() is None:
        return "Garçom não identificado!"
    linha = banco.execute("SELECT validacao FROM comanda WHERE numero = ?", (numero,)).fetchone()
    if linha is None:
        return f"Comanda {numero} não encontrada!"
    return linha["validacao"]


def verifica_banco(_):
    return {"retorno": banco.execute("SELECT 1").fetchone()[0] == 1}


def fazer_login(p):
    linha = banco.execute("""SELECT g.id, g.nome, e.nome AS empresa, g.configSenha
                             FROM garcom g, empresa e WHERE g.senha = ?""", (p("senha"),)).fetchone()
    return {"retorno": True, "dados": dict(linha)} if linha else {"retorno": False}


def consulta_comanda(p):
    validacao = valida_comanda(p("comanda"), p("garcom"))
    return {"retorno": True} if validacao is None else {"retorno": False, "validacao": validacao}


def consulta_grupos(_):
    grupos = [dict(g) for g in banco.execute("SELECT id, descricao FROM grupo ORDER BY descricao")]
    return {"retorno": bool(grupos), "grupos": grupos}


def consulta_opcionais(p):
    opcionais = [dict(o) for o in banco.execute(
        "SELECT id, descricao, preco FROM opcional WHERE idProduto = ? ORDER BY descricao",
        (p("idProduto"),))]
    return {"retorno": bool(opcionais), "opcionais": opcionais}


def envia_pedido(p):
    validacao = valida_comanda(p("comanda"), p("garcom"))
    if validacao is not None:
        return {"retorno": False, "erro": validacao}
    try:
        linhas = json.loads(p("produtos"))
        if not linhas or not all(isinstance(l, dict) and "id" in l and "qtde" in l for l in linhas):
            raise ValueError
    except ValueError:
        return {"retorno": False, "erro": "Produtos do pedido ilegíveis!"}
    with banco:
        banco.executemany("INSERT INTO item (comanda, garcom, linha) VALUES (?, ?, ?)",
                          [(p("comanda"), p("garcom"), json.dumps(l)) for l in linhas])
    return {"retorno": True}


def consulta_consumo(p):
    itens = [json.loads(i["linha"]) for i in banco.execute(
        "SELECT linha FROM item WHERE comanda = ? ORDER BY rowid", (p("comanda"),))]
    if not itens:
        return {"retorno": False, "cliente": ""}
    cliente = banco.execute("SELECT cliente FROM comanda WHERE numero = ?", (p("comanda"),)).fetchone()
    return {"retorno": True, "cliente": cliente["cliente"] if cliente else "", "produtos": itens}


def log_cancelar(p):
    with banco:
        banco.execute("INSERT INTO cancelamento (comanda, garcom) VALUES (?, ?)", (p("comanda"), p("garcom")))
    return {"retorno": True}


ROTAS = {
    "andFverificaBanco.php": verifica_banco,
    "andFfazerLogin.php": fazer_login,
    "andFconsultaComanda.php": consulta_comanda,
    "consultaComanda.php": consulta_comanda,
    "andFconsultaGrupos.php": consulta_grupos,
    "andFconsultaProdutos.php": lambda p: produtos("p.idGrupo = ?", (p("idGrupo"),)),
    "andFconsultaProdutoUnico.php": lambda p: produtos("p.id = ? OR p.codigo = ?", (p("idProduto"),) * 2),
    "andFconsultaOpcionais.php": consulta_opcionais,
    "andFenviaPedido.php": envia_pedido,
    "andFconsultaConsumoComanda.php": consulta_consumo,
    "andFlogCancelarPedido.php": log_cancelar,
}


class Servidor(BaseHTTPRequestHandler):
    def responde(self, corpo):
        url = urlsplit(self.path)
        rota = ROTAS.get(url.path[len(BASE):]) if url.path.startswith(BASE) else None
        if rota is None:
            self.send_error(404)
            return
        campos = parse_qs(url.query)
        campos.update(parse_qs(corpo))
        resposta = json.dumps(rota(lambda nome: campos.get(nome, [""])[0])).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(resposta)))
        self.end_headers()
        self.wfile.write(resposta)

    def do_GET(self):
        self.responde("")

    def do_POST(self):
        tamanho = int(self.headers.get("Content-Length", 0))
        self.responde(self.rfile.read(tamanho).decode("utf-8"))


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"servidor em http://127.0.0.1:{porta}{BASE}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", porta), Servidor).serve_forever()
