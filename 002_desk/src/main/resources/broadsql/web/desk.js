// BroadSQL Desk in the browser: loads the state, follows the event long poll, and calls the
// Desk's API routes (all relative to this page: api/state, api/events, api/commands...).
'use strict';

const PAGE = 100;
const $ = s => document.querySelector(s);
const cards = {};
let last = 0, closed = false, typed = [], back = 0, question = null;

function el(tag, cls, text) {
  const e = document.createElement(tag);
  if (cls) e.className = cls;
  if (text != null) e.textContent = text;
  return e;
}

function button(text, action) {
  const b = el('button', null, text);
  b.onclick = action;
  return b;
}

async function api(path, body) {
  const r = await fetch('api/' + path, body === undefined ? {} : {
    method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body)
  });
  let data = null;
  try { data = await r.json(); } catch (e) { /* no JSON */ }
  if (!r.ok) {
    const error = new Error(data && data.error || r.status + ' ' + r.statusText);
    error.status = r.status;
    throw error;
  }
  return data;
}

function say(text, kind) {
  const b = $('#banner');
  b.textContent = text || '';
  b.className = kind || '';
  b.hidden = !text;
}

// Calls the API and shows a failure in the banner.
async function call(path, body) {
  try {
    const r = await api(path, body);
    if (!closed && $('#banner').className === 'error') say(); // the error shown is of an earlier request
    return r;
  } catch (e) {
    if (e.status === 410) end(e.message); else say(e.message, 'error');
    return null;
  }
}

// ─── state and events ────────────────────────────────────────────────────

async function load() {
  const s = await api('state');
  last = s.lastEvent;
  $('#version').textContent = s.version;
  $('#user').textContent = s.user;
  $('#lastq').textContent = s.lastQuery ? 'Last query: ' + s.lastQuery : '';
  context(s.context);
  say(s.notice, 'notice');
  $('#journal').textContent = '';
  for (const k in cards) delete cards[k];
  s.blocks.forEach(render);
  running();
  ask(s.question);
  scroll();
}

async function poll() {
  while (!closed) {
    try {
      const b = await api('events?after=' + last);
      if (b.resync) { await load(); continue; }
      b.events.forEach(handle);
      last = b.last;
      if (b.closed && !closed) end();
    } catch (e) {
      if (e.status === 410 || e.status === 403) { end(e.message); return; }
      await new Promise(done => setTimeout(done, 3000));
    }
  }
}

function handle(e) {
  const d = e.data, c = cards[d.id];
  switch (e.type) {
    case 'block': render(d); running(); scroll(); break;
    case 'output':
      if (c) { c.querySelector('.out').append(d.text); scroll(); }
      break;
    case 'block-end': render(d); running(); scroll(); if (d.origin === 'selector') $('#tabs .on').onclick(); break;
    case 'context': context(d); break;
    case 'last-query': $('#lastq').textContent = d.text ? 'Last query: ' + d.text : ''; break;
    case 'question': ask(d); break;
    case 'question-closed': if (question && question.id === d.id) ask(null); break;
    case 'kept': if (c) c.classList.toggle('kept', d.kept); break;
    case 'block-removed': if (c) c.classList.add('removed'); break;
    case 'block-restored': if (c) c.classList.remove('removed'); break;
    case 'closed': end(d.reason); break;
  }
}

function end(reason) {
  closed = true;
  reason = reason || 'BroadSQL Desk session has ended.';
  say(reason.includes('Type DESK') ? reason : reason + ' Type DESK in the BroadSQL console to open a new one.', 'error');
  $('#cmd').disabled = $('#run').disabled = $('#stop').disabled = true;
  ask(null);
}

function context(x) {
  const t = $('#context');
  t.textContent = !x || !x.connection ? 'No connection'
    : [x.connection, x.group, x.environment].filter(Boolean).join(' · ')
      + (x.autoCommit === false ? ' · no auto-commit' : '');
  t.className = x && x.production ? 'production' : '';
}

function running() {
  $('#stop').disabled = closed || !Object.values(cards).some(c => c.dataset.status === 'RUNNING');
}

function scroll() {
  const j = $('#journal');
  j.scrollTop = j.scrollHeight;
}

// ─── blocks ──────────────────────────────────────────────────────────────

function render(b) {
  let c = cards[b.id];
  if (!c) {
    c = cards[b.id] = el('section', 'block');
    c.innerHTML = '<header><span class="status"></span> <code class="cmd"></code> <span class="meta"></span>'
      + '<span class="acts"></span></header><div class="body"><pre class="out"></pre>'
      + '<div class="grid"></div><div class="tables"></div><div class="exports"></div></div>';
    const acts = c.querySelector('.acts');
    acts.append(
      button('Keep', () => call('blocks/' + b.id + '/keep', { kept: !c.classList.contains('kept') })),
      button('Remove', () => call('blocks/' + b.id + '/remove', {})),
      button('Restore', () => call('blocks/' + b.id + '/restore', {})),
      button('Again', () => run(c.querySelector('.cmd').textContent, 'typed', b.id)),
      button('Fold', () => c.classList.toggle('folded')));
    ['keep', 'remove', 'restore'].forEach((k, i) => { acts.children[i].className = k; });
    c.querySelector('.cmd').onclick = () => { $('#cmd').value = b.command; $('#cmd').focus(); };
    $('#journal').append(c);
  }
  c.dataset.status = b.status;
  c.querySelector('.status').textContent = b.status;
  c.querySelector('.cmd').textContent = b.command;
  c.querySelector('.meta').textContent = [
    b.context && b.context.connection, b.durationMs != null && b.durationMs + ' ms',
    b.message, b.scriptStatus && 'script ' + b.scriptStatus, b.restored && 'kept from an earlier session'
  ].filter(Boolean).join(' · ');
  c.classList.toggle('kept', b.kept);
  c.classList.toggle('removed', b.removed);
  if (b.text != null) c.querySelector('.out').textContent = b.text + (b.textTruncated ? '\n(The text was cut off.)' : '');
  const grid = c.querySelector('.grid');
  grid.textContent = b.gridEvicted ? 'The rows were dropped to make room for newer results.' : '';
  if (b.grid) page(grid, b.id, b.grid, 0);
  const tables = c.querySelector('.tables');
  tables.textContent = '';
  if (!b.grid) (b.tables || []).forEach(t => tables.append(table(t.columns.map(k => k.label), t.rows)));
  c.classList.toggle('hasgrid', !!(b.grid || (b.tables && b.tables.length)));
  const ex = c.querySelector('.exports');
  ex.textContent = '';
  (b.exports || []).forEach(x => ex.append(exportLine(x)));
}

async function page(box, id, grid, offset) {
  const p = await call('blocks/' + id + '/rows?offset=' + offset + '&limit=' + PAGE);
  if (!p) return;
  box.textContent = '';
  const nav = el('div', 'pager', p.rowCount === 0 ? 'No rows' : 'Rows ' + (p.offset + 1) + '–' + (p.offset + p.rows.length)
    + ' of ' + p.rowCount + (grid.truncated ? ' (stopped at ' + grid.rowLimit + ')' : '') + ' ');
  if (p.offset > 0) nav.append(button('Previous', () => page(box, id, grid, Math.max(0, p.offset - PAGE))));
  if (p.offset + p.rows.length < p.rowCount) nav.append(button('Next', () => page(box, id, grid, p.offset + PAGE)));
  box.append(nav, table(grid.columns.map(k => k.label), p.rows, grid.columns));
}

function table(labels, rows, columns) {
  const t = el('table'), head = t.createTHead().insertRow(), body = t.createTBody();
  labels.forEach(l => head.append(el('th', null, l)));
  rows.forEach(r => {
    const tr = body.insertRow();
    r.forEach((v, i) => tr.append(el('td', columns && columns[i] && columns[i].numeric ? 'num' : null, v == null ? 'NULL' : v)));
  });
  return t;
}

function exportLine(x) {
  const line = el('div', 'export', x.format + ' · ' + (x.file || x.location) + ' · ' + x.rows + ' rows ');
  if (x.openable) line.append(button('Open', async () => {
    const r = await call('blocks/' + x.block + '/exports/' + x.index + '/open', {});
    if (r) say('Opened ' + r.opened + ' on the BroadSQL computer.', 'notice');
  }));
  return line;
}

// ─── running commands ────────────────────────────────────────────────────

async function run(text, origin, rerunOf) {
  if (!text.trim() || closed) return;
  const body = { text: text, origin: origin || 'typed' };
  if (rerunOf) body.rerunOf = rerunOf;
  const b = await call('commands', body);
  if (b) {
    render(b);
    running();
    typed.push(text.trim());
    back = 0;
  }
  return b;
}

$('#run').onclick = async () => {
  if (await run($('#cmd').value)) $('#cmd').value = '';
};
$('#stop').onclick = () => call('cancel', {});
$('#fold').onclick = () => {
  const fold = !Object.values(cards).every(c => c.classList.contains('folded'));
  Object.values(cards).forEach(c => c.classList.toggle('folded', fold));
};

$('#cmd').oninput = () => { $('#comp').hidden = true; };
$('#cmd').onkeydown = e => {
  const t = e.target;
  if (e.key === 'Enter' && !e.shiftKey) {
    e.preventDefault();
    $('#run').onclick();
  } else if (e.key === 'Tab') {
    e.preventDefault();
    complete(t);
  } else if ((e.key === 'ArrowUp' || e.key === 'ArrowDown') && !t.value.includes('\n') && typed.length) {
    e.preventDefault();
    back = Math.max(0, Math.min(typed.length, back + (e.key === 'ArrowUp' ? 1 : -1)));
    t.value = back ? typed[typed.length - back] : '';
  } else if (e.key === 'Escape') {
    $('#comp').hidden = true;
  }
};

async function complete(t) {
  const cursor = t.selectionStart;
  const r = await call('complete', { text: t.value, cursor: cursor });
  const box = $('#comp');
  box.textContent = '';
  box.hidden = true;
  if (!r || !r.candidates.length) return;
  const apply = v => {
    t.value = t.value.slice(0, r.start) + v + t.value.slice(cursor);
    t.selectionStart = t.selectionEnd = r.start + v.length;
    box.hidden = true;
    t.focus();
  };
  if (r.candidates.length === 1) return apply(r.candidates[0].value);
  r.candidates.forEach(c => {
    const b = button(c.display || c.value, () => apply(c.value));
    b.title = c.description || '';
    box.append(b);
  });
  box.hidden = false;
}

// ─── questions ───────────────────────────────────────────────────────────

function ask(q) {
  question = q;
  const wrap = $('#question'), box = wrap.querySelector('.box');
  wrap.hidden = !q;
  box.textContent = '';
  if (!q) return;
  const answer = a => call('questions/' + q.id, { answer: a }).then(r => r && ask(null));
  if (q.kind === 'confirmation') {
    box.append(el('h3', null, 'This can change a Production database'),
      el('p', null, 'Connection ' + q.connection + ', Environment ' + q.environment + ' (Production)'),
      el('pre', null, q.statement));
    if (q.reason) box.append(el('p', null, q.reason));
    if (q.note) box.append(el('p', null, q.note));
    box.append(button('Yes, run it', () => answer('yes')), ' ', button('No', () => answer('no')));
  } else {
    const input = el('input');
    input.onkeydown = e => { if (e.key === 'Enter') answer(input.value); };
    box.append(el('p', null, q.question), input, ' ', button('OK', () => answer(input.value)),
      ' ', button('Cancel', () => answer(null)));
    setTimeout(() => input.focus());
  }
  box.append(el('p', 'meta', 'Answer within ' + q.timeoutSeconds + ' seconds.'));
}

// ─── side panel ──────────────────────────────────────────────────────────

function panel(...items) {
  const p = $('#panel');
  p.textContent = '';
  p.append(...items);
  return p;
}

function entry(title, detail, action) {
  const d = el('div', 'entry');
  d.append(action ? button(title, action) : el('b', null, title), el('span', 'meta', detail || ''));
  return d;
}

const tabs = {
  async connections() {
    const groups = await call('groups'), envs = await call('environments');
    if (!groups) return;
    const p = panel(el('h3', null, 'Database Groups'));
    groups.forEach(g => p.append(entry(g.group || g.label,
      (g.current ? 'current · ' : '') + g.activeConnections + ' active · ' + (g.description || ''),
      () => group(g))));
    if (envs && envs.length) {
      p.append(el('h3', null, 'Environments of this group'));
      envs.forEach(x => p.append(entry(x.environment, x.connection + (x.production ? ' · Production' : '') + (x.current ? ' · current' : ''),
        () => run('CONNECT ' + x.connection, 'selector'))));
    }
  },
  async exports() {
    const list = await call('exports');
    if (!list) return;
    const p = panel(el('h3', null, 'Exports'));
    if (!list.length) p.append('No exports yet.');
    list.forEach(x => {
      const line = exportLine(x);
      line.prepend(el('div', 'meta', x.command + (x.blockRemoved ? ' (block removed)' : '')));
      p.append(line);
    });
  },
  async scripts() {
    const q = el('input');
    q.placeholder = 'Search the Scripts Library';
    const list = el('div');
    const find = async () => {
      const r = await call('scripts/search?q=' + encodeURIComponent(q.value));
      if (!r) return;
      list.textContent = r.total > r.scripts.length ? r.total + ' scripts, the first ' + r.scripts.length + ' shown' : '';
      r.scripts.forEach(s => list.append(entry(s.path, [s.description, (s.tags || []).join(', ')].filter(Boolean).join(' · '),
        () => form(s.path))));
    };
    q.oninput = find;
    panel(el('h3', null, 'Scripts Library'), q, list);
    find();
  },
  async catalog() {
    const list = await call('catalog');
    if (!list) return;
    const p = panel(el('h3', null, 'Commands'));
    list.forEach(c => {
      const e = entry(c.keyword, c.category + (c.available ? '' : ' · not here: ' + c.reason) + ' · ' + (c.description || ''),
        () => { $('#cmd').value = c.keyword + ' '; $('#cmd').focus(); });
      e.title = c.syntax || '';
      if (!c.available) e.classList.add('unavailable');
      p.append(e);
    });
  },
  async history() {
    const list = await call('history');
    if (!list) return;
    typed = list;
    const p = panel(el('h3', null, 'History'));
    list.slice().reverse().forEach(h => p.append(entry(h, '', () => { $('#cmd').value = h; $('#cmd').focus(); })));
  }
};

async function group(g) {
  const r = await call(g.ungrouped ? 'groups?ungrouped=true' : 'groups?group=' + encodeURIComponent(g.group));
  if (!r) return;
  const p = panel(button('‹ Groups', tabs.connections), el('h3', null, r.label));
  if (r.note) p.append(el('p', 'meta', r.note));
  if (r.uncommittedChanges) p.append(el('p', 'error', 'The current connection has uncommitted changes.'));
  r.connections.forEach(c => {
    const e = entry(c.connection, [c.environment, c.production && 'Production', c.current && 'current', c.hint].filter(Boolean).join(' · '),
      c.active ? () => run('CONNECT ' + c.connection, 'selector') : null);
    if (c.connection === r.highlight) e.classList.add('highlight');
    p.append(e);
  });
}

async function form(path) {
  const f = await call('scripts/form?path=' + encodeURIComponent(path));
  if (!f) return;
  const inputs = [];
  const p = panel(button('‹ Scripts', tabs.scripts), el('h3', null, f.path), el('p', 'meta', f.description || ''));
  (f.problems || []).forEach(x => p.append(el('p', 'error', String(x))));
  f.fields.forEach(x => {
    const label = el('label', null, (x.label || x.name) + (x.required ? ' *' : '') + (x.list ? ' (list)' : ''));
    const input = el('input');
    input.value = x.initial || '';
    input.placeholder = x.default || '';
    input.title = x.description || '';
    label.append(input);
    inputs.push(input);
    p.append(label);
  });
  const values = () => ({ path: f.path, values: inputs.map(i => i.value) });
  p.append(button('Show command', async () => {
    const r = await call('scripts/command', values());
    if (r) $('#cmd').value = r.command;
  }), ' ', button('Run', () => call('scripts/run', values()).then(b => b && render(b))));
}

document.querySelectorAll('#tabs button').forEach(b => {
  b.onclick = () => {
    document.querySelectorAll('#tabs button').forEach(x => x.classList.toggle('on', x === b));
    tabs[b.dataset.tab]();
  };
});

load().then(() => {
  api('history').then(h => { typed = h; }).catch(() => {});
  $('#tabs button').onclick();
  poll();
}).catch(e => {
  if (e.status === 410 || e.status === 403) end(e.message); else say(e.message, 'error');
});
