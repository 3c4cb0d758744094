// Stand-in for the RedInbox backend (the real one is a separate program that the app ships as
// assets/app and runs with bun). It serves only what MailService and MainActivity call: the
// mailbox is the folder RIB_DATA/inbox of .eml files.
import { existsSync, mkdirSync, readdirSync, readFileSync, writeFileSync } from "node:fs";
import { join } from "node:path";

const data = process.env.RIB_DATA, inbox = join(data, "inbox"), seenFile = join(data, "reported.json");
mkdirSync(inbox, { recursive: true });
const seen = new Set(existsSync(seenFile) ? JSON.parse(readFileSync(seenFile, "utf8")) : []);

const send = (cmd) => console.log("@@RIB " + JSON.stringify(cmd));

function messages() {
  return readdirSync(inbox).filter((f) => f.endsWith(".eml")).sort().map((f) => {
    const head = readFileSync(join(inbox, f), "utf8").split(/\r?\n\r?\n/)[0].replace(/\r?\n[ \t]+/g, " ");
    const h = (name) => (head.match(new RegExp("^" + name + ":[ \\t]*(.*)$", "im")) || [, ""])[1].trim();
    return { id: f.slice(0, -4), from: h("From"), to: h("To"), subject: h("Subject") };
  });
}

function scan() {
  const all = messages(), fresh = all.filter((m) => !seen.has(m.id));
  for (const m of fresh) {
    seen.add(m.id);
    send({ type: "notify", title: m.from, body: m.subject,
      data: { email: m.to, count: fresh.length, message: { id: m.id, from: m.from, subject: m.subject } } });
  }
  if (fresh.length) send({ type: "badge", count: all.length });
}

const save = () => writeFileSync(seenFile, JSON.stringify([...seen]));

const esc = (s) => s.replace(/[&<>"]/g, (c) => "&#" + c.charCodeAt(0) + ";");
const page = () => "<!doctype html><meta charset=utf-8><title>RedInbox</title><ul>" +
  messages().map((m) => `<li><b>${esc(m.from)}</b> ${esc(m.subject)}</li>`).join("") +
  "</ul><script>function ribCommand(c){document.body.append(JSON.stringify(c))}</script>";

async function fetch(req) {
  const url = new URL(req.url);
  console.log(req.method + " " + url.pathname + url.search);
  if ((req.headers.get("X-RIB-Token") || url.searchParams.get("token")) !== process.env.RIB_TOKEN)
    return new Response("forbidden", { status: 403 });
  switch (url.pathname) {
    case "/": return new Response(page(), { headers: { "Content-Type": "text/html; charset=utf-8" } });
    case "/native/sync": case "/native/network": scan(); break;
    case "/native/foreground": break; // only logged: the service itself holds back mail notifications
    case "/native/flush": save(); break;
    case "/command": send(await req.json()); break;
    default: return new Response("not found", { status: 404 });
  }
  return new Response("ok");
}

let server;
try { server = Bun.serve({ hostname: "127.0.0.1", port: Number(process.env.RIB_PORT), fetch }); }
catch { server = Bun.serve({ hostname: "127.0.0.1", port: 0, fetch }); }
send({ type: "ready", port: server.port });
scan();
setInterval(scan, 3000);
