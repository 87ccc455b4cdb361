# Stand-in for the shop server (https://shop.example/api/), for local runs and tests.
"""Answers the app's API over TLS on 127.0.0.1:443 from an in-memory copy of data.json.

Usage: python3 server.py CERT KEY [DATA]

Every API reply is HTTP 200 with {"errorCode", "data", "message"}; requests change the state in
memory only (accounts, addresses, orders, stock, credit), so each start begins from the data file.
"""
import datetime
import json
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from types import SimpleNamespace
from urllib.parse import parse_qs, urlsplit

# ErrorCode wire values
NO_ERROR, UNKNOWN, LOCATION_REQUIRED, FAILED_TO_SET_DEFAULT, INVALID_PASSWORD, EMAIL_IN_USE = "0", "1", "2", "3", "4", "5"
QUANTITY_NOT_AVAILABLE, PRICE_TOO_LOW, NOT_ENOUGH_CREDIT, NO_ITEMS, ITEM_NOT_FOUND, INVALID_EMAIL = "6", "7", "8", "9", "10", "11"
PENDING = "0"

data = {}  # the data file's content, changed by requests
tokens = {}  # access token -> account
messages = []  # contact-us messages
lock = threading.Lock()
routes = []  # (method, path pattern, needs an account, handler)


class Refused(Exception):
    """Ends a call with the given ErrorCode instead of NoError."""


def route(method, pattern, account=False):
    def add(handler):
        routes.append((method, re.compile(pattern), account, handler))
        return handler
    return add


def lookup(method, path):
    """(needs an account, handler, path arguments) of the route answering method and path, or None."""
    for m, pattern, needs_account, handler in routes:
        match = pattern.fullmatch(path.removeprefix("/api/"))
        if m == method and path.startswith("/api/") and match:
            return needs_account, handler, match.groups()
    return None


def r2(x):
    return round(x, 2)


def next_id(rows):
    return max((row["id"] for row in rows), default=0) + 1


def find(rows, id, code=ITEM_NOT_FOUND):
    for row in rows:
        if row["id"] == int(id):
            return row
    raise Refused(code)


def subcategories():
    return [s for c in data["categories"] for s in c["subcategories"]]


def option(warehouse_item_id):
    """(item, option) for a warehouse item id, or None."""
    return next(((i, o) for i in data["items"] for o in i["options"] if o["warehouseItemID"] == warehouse_item_id), None)


def find_account(email):
    return next((a for a in data["accounts"] if a["email"].lower() == email.strip().lower()), None)


def account_for(authorization):
    scheme, _, token = authorization.partition(" ")
    if scheme != "Bearer" or token not in tokens:
        raise Refused(UNKNOWN)
    return tokens[token]


def session(account):
    token = secrets.token_hex(16)
    tokens[token] = account
    return {"token": token}


def located(longitude, latitude):
    if longitude == 0 and latitude == 0:
        raise Refused(LOCATION_REQUIRED)


def add_address(account, name, details, longitude, latitude):
    located(longitude, latitude)
    address = {"id": next_id([a for acc in data["accounts"] for a in acc["addresses"]]), "name": name,
               "details": details, "isDefault": not account["addresses"], "longitude": longitude, "latitude": latitude}
    account["addresses"].append(address)
    return address


def address_of(account, id):
    """The account's address with that id; 0 means its default address."""
    if id == 0:
        return next(a for a in account["addresses"] if a["isDefault"])
    return find(account["addresses"], id, UNKNOWN)


def category(c, lang):
    return {"id": c["id"], "name": c["name"][lang], "updatedAt": c["updatedAt"], "backgroundColor": c["backgroundColor"]}


def item(i, lang):
    first = i["options"][0]
    return {"id": i["id"], "name": i["name"][lang], "description": i["description"][lang],
            "warehouseItemID": first["warehouseItemID"], "price": first["price"],
            "hasMultipleOptions": len(i["options"]) > 1, "updatedAt": i["updatedAt"], "optionName": first["name"][lang]}


def priced(cart):
    """The cart lines ({warehouseItemId, quantity}) whose warehouse item is known, at its price."""
    return [{"warehouseItemID": line["warehouseItemId"], "quantity": line["quantity"], "price": found[1]["price"]}
            for line in cart if (found := option(line["warehouseItemId"]))]


def coupon_discount(code, items_price):
    coupon = data["coupons"].get(code.strip().upper(), {})
    return min(items_price, coupon.get("fixed", 0) + items_price * coupon.get("percent", 0) / 100)


def bill(account, lines, coupon_code):
    """Both discounts come off before VAT, as CartPaymentFragment computes it."""
    items_price = sum(line["price"] * line["quantity"] for line in lines)
    coupon = r2(coupon_discount(coupon_code, items_price))
    subtotal = items_price + data["deliveryPrice"] - account["discount"] - coupon
    vat = r2(data["vat"] * subtotal)
    return {"itemsPrice": r2(items_price), "deliveryPrice": data["deliveryPrice"], "customerDiscount": account["discount"],
            "couponDiscount": coupon, "valueAddedTax": vat, "totalPrice": r2(subtotal + vat)}


# home/

@route("POST", "home/login")
def login(req):
    account = find_account(req.body["email"])
    if account is None:
        raise Refused(INVALID_EMAIL)
    if account["password"] != req.body["password"]:
        raise Refused(INVALID_PASSWORD)
    return session(account)


@route("POST", "home/registration")
def register(req):
    m = req.body
    if find_account(m["email"]):
        raise Refused(EMAIL_IN_USE)
    if not 0 <= m["customerType"] < len(data["customerTypes"]):
        raise Refused(UNKNOWN)
    account = {"id": next_id(data["accounts"]), "email": m["email"].strip(), "password": m["password"], "name": m["name"],
               "businessName": m["businessName"], "phoneNumber": m["phoneNumber"], "customerTypeIndex": m["customerType"],
               "storeCredit": 0, "discount": 0, "addresses": []}
    add_address(account, m["addressName"], m["addressDetails"], m["longitude"], m["latitude"])
    data["accounts"].append(account)
    return session(account)


@route("POST", "home/update", account=True)
def update_user(req):
    other = find_account(req.body["email"])
    if other is not None and other is not req.account:
        raise Refused(EMAIL_IN_USE)
    for key in ("email", "name", "businessName", "phoneNumber"):
        req.account[key] = req.body[key]


@route("POST", "home/changePassword", account=True)
def change_password(req):
    if req.body["oldPassword"] != req.account["password"]:
        raise Refused(INVALID_PASSWORD)
    req.account["password"] = req.body["newPassword"]


@route("GET", "home/profile", account=True)
def profile(req):
    a = req.account
    return {"email": a["email"], "name": a["name"], "businessName": a["businessName"], "phoneNumber": a["phoneNumber"],
            "customerType": data["customerTypes"][a["customerTypeIndex"]]["English"], "storeCredit": a["storeCredit"],
            "customerTypeIndex": a["customerTypeIndex"]}


@route("POST", "home/forgotPassword")
def forgot_password(req):
    if find_account(req.query.get("email", "")) is None:
        raise Refused(INVALID_EMAIL)


@route("POST", "home/contactUs")
def contact_us(req):
    messages.append(req.body)


@route("GET", "home/banners")
def banners(req):
    return [{"id": b["id"], "buttonText": b["buttonText"][req.lang], "linkType": b["linkType"], "linkID": b["linkID"],
             "updatedAt": b["updatedAt"]} for b in data["banners"]]


# item/

@route("GET", "item/categories")
def categories(req):
    return [category(c, req.lang) for c in data["categories"]]


@route("GET", r"item/category/(\d+)")
def category_details(req, id):
    c = find(data["categories"], id)
    return {"name": c["name"][req.lang], "subcategories": [category(s, req.lang) for s in c["subcategories"]]}


@route("GET", "item/featured")
def featured(req):
    return [item(find(data["items"], id), req.lang) for id in data["featured"]]


@route("GET", r"item/(\d+)/details")
def item_details(req, id):
    i, lang = find(data["items"], id), req.lang
    return {"name": i["name"][lang], "description": i["description"][lang], "isNonInventory": i["nonInventory"],
            "options": [{"name": o["name"][lang], "price": o["price"], "quantity": o["quantity"],
                         "warehouseItemID": o["warehouseItemID"]} for o in i["options"]],
            "images": i["images"], "category": category(find(subcategories(), i["subcategory"]), lang),
            "tags": [category(find(data["tags"], t), lang) for t in i["tags"]],
            "relatedItems": [item(find(data["items"], r), lang) for r in i["related"]]}


@route("POST", "item/subcategory")
def subcategory_items(req):
    """A subcategory's items (all items for id 0) matching the text, price range and tags."""
    f, lang = req.body, req.lang
    sub = find(subcategories(), f["id"]) if f["id"] else None
    pool = [i for i in data["items"] if sub is None or i["subcategory"] == sub["id"]]
    prices = [i["options"][0]["price"] for i in pool]
    tags = sorted({t for i in pool for t in i["tags"]})
    query, wanted = f["query"].strip().lower(), set(f.get("categories") or [])
    found = [i for i in pool
             if any(query in name.lower() for name in i["name"].values())
             and f["minPrice"] <= i["options"][0]["price"] and (not f["maxPrice"] or i["options"][0]["price"] <= f["maxPrice"])
             and (not wanted or wanted & set(i["tags"]))]
    return {"items": [item(i, lang) for i in found], "tags": [category(find(data["tags"], t), lang) for t in tags] or None,
            "query": f["query"], "maxPrice": max(prices, default=0), "minPrice": min(prices, default=0),
            "categoryIDs": f.get("categories"), "name": sub["name"][lang] if sub else ""}


@route("POST", "item/validateCart")
def validate_cart(req):
    lang, cart = req.lang, []
    for line in req.body["items"]:
        found = option(line["warehouseItemId"])
        if found:
            i, o = found
            cart.append({"name": i["name"][lang], "optionName": o["name"][lang], "price": o["price"],
                         "selectedQuantity": line["quantity"], "warehouseItemID": o["warehouseItemID"], "parentItemID": i["id"],
                         "availableQuantity": o["quantity"], "availableInWarehouse": i["nonInventory"] or o["quantity"] >= line["quantity"]})
    return {"items": cart, "minimumOrder": data["minimumOrder"]}


# address

@route("GET", "address", account=True)
def addresses(req):
    return req.account["addresses"]


@route("POST", "address", account=True)
def create_address(req):
    m = req.body
    return add_address(req.account, m["Name"], m["Details"], m["Longitude"], m["Latitude"])


@route("PUT", "address", account=True)
def update_address(req):
    m = req.body
    located(m["Longitude"], m["Latitude"])
    address = find(req.account["addresses"], m["ID"], UNKNOWN)
    address.update(name=m["Name"], details=m["Details"], longitude=m["Longitude"], latitude=m["Latitude"])
    return address


@route("PATCH", "address", account=True)
def set_default_address(req):
    chosen = find(req.account["addresses"], req.query.get("id", 0), FAILED_TO_SET_DEFAULT)
    for a in req.account["addresses"]:
        a["isDefault"] = a is chosen


# order

@route("GET", "order/timeSlots")
def time_slots(req):
    """The slots of the coming five days, starting tomorrow; ids are yyyymmdd * 10 + the slot's index."""
    slots = []
    for n in range(1, 6):
        day = datetime.date.today() + datetime.timedelta(days=n)
        for index, (start, end) in enumerate(data["slotHours"]):
            id = int(day.strftime("%Y%m%d")) * 10 + index
            slots.append({"start": f"{day}T{start:02}:00:00", "end": f"{day}T{end:02}:00:00", "orderCap": data["slotCap"],
                          "orderCount": sum(o["slotID"] == id for o in data["orders"]), "id": id})
    return sorted(slots, key=lambda s: s["start"])


@route("GET", "order/coupon")
def coupon(req):
    return r2(coupon_discount(req.query.get("code", ""), float(req.query.get("itemsPrice", 0))))


@route("POST", "order/payment", account=True)
def payment(req):
    a = req.account
    return {"addressID": address_of(a, req.body["addressID"])["id"], **bill(a, priced(req.body["items"]), ""),
            "valueAddedTaxPercentage": data["vat"], "credit": a["storeCredit"]}


@route("POST", "order/create", account=True)
def create_order(req):
    a, m = req.account, req.body
    lines = priced(m["items"])
    if not lines:
        raise Refused(NO_ITEMS)
    stocked = []  # (option, quantity) of the lines whose item keeps stock
    for line in lines:
        i, o = option(line["warehouseItemID"])
        if not i["nonInventory"]:
            if line["quantity"] > o["quantity"]:
                raise Refused(QUANTITY_NOT_AVAILABLE)
            stocked.append((o, line["quantity"]))
    prices = bill(a, lines, m["couponCode"])
    if prices["itemsPrice"] < data["minimumOrder"]:
        raise Refused(PRICE_TOO_LOW)
    by_credit = m["paymentMethod"] == "StoreCredit"
    if by_credit and prices["totalPrice"] > a["storeCredit"]:
        raise Refused(NOT_ENOUGH_CREDIT)
    address = address_of(a, m["addressID"])
    for o, quantity in stocked:
        o["quantity"] -= quantity
    if by_credit:
        a["storeCredit"] = r2(a["storeCredit"] - prices["totalPrice"])
    order = {"id": next_id(data["orders"]), "accountID": a["id"], "status": PENDING,
             "date": datetime.datetime.now().isoformat(timespec="seconds"), "slotID": m["OrderTimeSlotID"],
             "addressID": address["id"], "paymentMethod": m["paymentMethod"], "couponCode": m["couponCode"],
             "items": lines, **prices}
    data["orders"].append(order)
    return order["id"]


@route("GET", "order", account=True)
def orders(req):
    mine = sorted((o for o in data["orders"] if o["accountID"] == req.account["id"]),
                  key=lambda o: (o["date"], o["id"]), reverse=True)
    return [{"id": o["id"], "status": o["status"], "totalPrice": o["totalPrice"], "itemCount": len(o["items"]),
             "date": o["date"]} for o in mine]


@route("GET", r"order/(\d+)", account=True)
def order(req, id):
    o = find([o for o in data["orders"] if o["accountID"] == req.account["id"]], id, UNKNOWN)
    address = find(req.account["addresses"], o["addressID"], UNKNOWN)
    items = []
    for line in o["items"]:
        parent = option(line["warehouseItemID"])[0]
        items.append({"price": line["price"], "itemID": parent["id"], "name": parent["name"][req.lang],
                      "quantity": line["quantity"], "warehouseItemID": line["warehouseItemID"]})
    return {"id": o["id"], "status": o["status"], "itemsPrice": o["itemsPrice"], "deliveryPrice": o["deliveryPrice"],
            "discount": r2(o["customerDiscount"] + o["couponDiscount"]), "totalPrice": o["totalPrice"],
            "valueAddedTax": o["valueAddedTax"], "specialInstructions": None, "items": items,
            "addressName": address["name"], "addressDetails": address["details"]}


def png(width, height, rgb):
    """A plain PNG of one colour."""
    def chunk(kind, payload):
        return struct.pack(">I", len(payload)) + kind + payload + struct.pack(">I", zlib.crc32(kind + payload))
    pixels = (b"\0" + bytes(rgb) * width) * height  # each row: filter type 0, then RGB pixels
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(pixels)) + chunk(b"IEND", b""))


IMAGE = png(64, 64, (0xF5, 0xA6, 0x23))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle(self):
        # The TLS handshake runs here, in the connection's thread, not in the accepting one.
        try:
            self.request.do_handshake()
        except OSError:
            return
        super().handle()

    def serve(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if self.command == "GET" and "/images/" in url.path:
            return self.reply(200, IMAGE, "image/png")
        found = lookup(self.command, url.path)
        if found is None:
            return self.reply(404, b"not found", "text/plain")
        needs_account, handler, args = found
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            body = json.loads(raw) if raw else {}
            language = query.get("language", body.get("language"))
            req = SimpleNamespace(body=body, query=query, lang="English" if language == "English" else "Arabic")
            with lock:
                try:
                    req.account = account_for(self.headers.get("Authorization", "")) if needs_account else None
                    answer = {"errorCode": NO_ERROR, "data": handler(req, *args), "message": ""}
                except Refused as refused:
                    answer = {"errorCode": refused.args[0], "data": None, "message": ""}
                text = json.dumps(answer, ensure_ascii=False).encode()
        except Exception:
            traceback.print_exc()
            return self.reply(500, b"server error", "text/plain")
        self.reply(200, text, "application/json; charset=utf-8", "errorCode " + answer["errorCode"])

    do_GET = do_POST = do_PUT = do_PATCH = serve

    def reply(self, status, body, content_type, note=""):
        self.send_response_only(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        self.log_message('"%s" %d %s', self.requestline, status, note)


def main():
    if len(sys.argv) not in (3, 4):
        sys.exit("usage: python3 server.py CERT KEY [DATA]")
    path = sys.argv[3] if len(sys.argv) == 4 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
    with open(path, encoding="utf-8") as f:
        data.update(json.load(f))
    for o in data["orders"]:  # stored orders hold cart lines only; price them as order/create does
        o["items"] = priced(o["items"])
        o.update(bill(find(data["accounts"], o["accountID"]), o["items"], o["couponCode"]))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print("shop server stand-in on https://127.0.0.1:443, data from " + path, file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
