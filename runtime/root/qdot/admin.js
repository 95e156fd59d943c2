/*
 * Views of the admin page's JSON pages: GUI.show (qdot.js) calls GUI.views[page](data, frame) with the page's
 * JSON. Each view shows the page's heading, labels and data as plain fields and tables, inputs named as the
 * server's handler reads them, one button per follow-up action, and the page's messages.
 */

/* ---------- surveys: start interview, edit survey, new survey, user assignment, feedback, reporting setup, users ---------- */


/* ---------- IDs and data: showids, exportdata, editdata, editcase, editdeleteddata, editcolmap, editvarinc ---------- */


/* ---------- translation: translationmain, translation, translationssaved, editnativelang ---------- */


/* ---------- quotas, tables and server: changequota, gtcselection, serverstatus, serverlog, licenseresult, doc ---------- */
/* quota change (the quota table's "Edit selected"): new target, description, and a number added to the current count;
   saving answers the quota table it came from */
GUI.views.changequota = function (data, frame) {
  var form = GUI.el('div', null, GUI.table([data.txtName, data.txtDescription, data.txtCurrent, data.txtTarget],
    data.quotas.map(function (q) {
      return [q.name, GUI.el('input', { name: q.name + '_qd_desc', value: q.desc || '' }),
        [q.current + ' + ', GUI.el('input', { name: q.name + '_qd_current', value: '0', size: 4 })],
        GUI.el('input', { name: q.name, value: q.target, size: 6 })];
    })));
  frame.appendChild(GUI.el('h2', null, data.title + ' (' + data.survey + ')'));
  frame.appendChild(form);
  frame.appendChild(GUI.button(data.txtSave, function () {
    GUI.action('changequota', jQuery.extend(GUI.values(form), { survey: data.survey, summary: data.fromSummary ? 'qsum' : '' }), { method: 'POST' });
  }));
};

/* gtc tables: a button per table type found, the tables open in a new window; the errors of the gtc run */
GUI.views.gtcselection = function (data, frame) {
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  frame.appendChild(GUI.el('div', null, data.results.map(function (type) {
    return GUI.button(type, function () { window.open(GUI.url('showgtctable', { survey: data.survey, tabletype: type })); });
  })));
};

/* server status: the running interviews (reloaded every 5 s while auto reload is on), freeze, observe (new window),
   memory and disk; for the admin the request and server log */
GUI.views.serverstatus = function (data, frame) {
  var reload = GUI.el('input', { type: 'checkbox' }), info = GUI.el('div'), cases = GUI.el('div'), timer;
  var load = function () {
    GUI.action('serverstatusdata', {}, { done: function (d) {
      var checked = [].concat(GUI.values(cases).cb_interviews || []);
      jQuery(info).empty().append(GUI.table(null, [[data.txtCasesOpened, d.casesStarted], [data.txtMemory, d.memoryUsed + ' MB'],
        [data.txtMemoryMax, d.memoryMax + ' MB'], [data.txtDiskspace, d.diskUsed + ' / ' + d.diskTotal + ' MB'],
        [data.txtTimeout, data.maxIdleSeconds + ' s'], [data.txtVersion, data.version]]));
      jQuery(cases).empty().append(GUI.table([data.txtNo, '', data.txtSurvey, data.txtCaseId, data.txtRespId, data.txtStarted,
        data.txtLastAction, data.txtCurrentScreen, data.txtProgress, ''], d.cases.map(function (c, i) {
          var id = c.survey + ' ' + c.caseid;
          return [String(i + 1), GUI.el('input', { type: 'checkbox', name: 'cb_interviews', value: id, checked: checked.indexOf(id) >= 0 }),
            c.survey, c.caseid, c.respid, c.startDate, c.lastActionDate, c.screen, c.progress + '%',
            GUI.button(data.txtObserve, function () { window.open(GUI.url('getobserverdata', { survey: c.survey, lfd: c.caseid })); })];
        })));
      if (reload.checked && document.body.contains(cases)) timer = setTimeout(load, 5000);
    } });
  };
  reload.onchange = function () {
    clearTimeout(timer);
    if (reload.checked) load();
  };
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, reload, ' ', data.txtAutoReload)));
  frame.appendChild(info);
  frame.appendChild(cases);
  frame.appendChild(GUI.button(data.txtFreeze, function () { GUI.action('freezeinterviews', GUI.values(cases), { method: 'POST' }); }));
  if (data.isAdmin) frame.appendChild(GUI.el('div', null,
    GUI.button(data.txtServerLog, function () {
      GUI.action('getserverlog', {}, { done: function (log) { GUI.show(jQuery.extend(log, { mainHeader: data.txtServerLog, txtDownload: data.txtDownload }), true); } });
    }),
    ' ', data.txtDownload, ': ',
    GUI.button(data.txtRequestLog, function () { GUI.download('downloadrequestlog'); }),
    GUI.button(data.txtServerLog, function () { GUI.download('downloadserverlog'); })));
  load();
};

/* the server log (from server status) or a survey log (its entries name the survey): the entries, and the download of
   that log */
GUI.views.serverlog = function (data, frame) {
  var logs = data.logs || [], survey = logs.length ? logs[0].survey : null;
  if (data.mainHeader) frame.appendChild(GUI.el('h2', null, data.mainHeader));
  if (logs.length) frame.appendChild(GUI.button([GUI.el('img', { src: './css/qgui/icons/download.png' }), ' ', data.txtDownload], function () {
    if (survey) GUI.download('downloadsurveylog', { survey: survey });
    else GUI.download('downloadserverlog');
  }));
  frame.appendChild(GUI.table(null, logs.map(function (l) {
    return survey ? [l.date, l.level, l.lfd, l.screen, l.entry] : [l.date, l.level, l.entry];
  })));
};

/* licence activation (the header's licence link): the prompt, or the result of the key sent, the licence when granted,
   and a key to send; the labels are the link's title and text (GUI.showLicensedIcon) */
GUI.views.licenseresult = function (data, frame) {
  var key = GUI.el('input', { name: 'key', size: 40 });
  frame.appendChild(data.key === undefined ? GUI.el('h2', null, data.msg) : GUI.messages(data));
  if (data.isSuccess) frame.appendChild(GUI.el('div', null, data.licensee, data.id ? ' (' + data.id + ')' : null, ' ', data.enddate));
  if (!data.isSuccess || data.isHasRightToLicense) frame.appendChild(GUI.el('div', { 'class': 'qfield' },
    GUI.el('label', null, data.title, ' ', key), ' ', GUI.button(data.linkText, function () {
      GUI.action('dolicense', { key: key.value }, { done: function (d) { GUI.show(jQuery.extend(d, { title: data.title, linkText: data.linkText, key: key.value }), true); } });
    })));
};

/* documentation: the files of the doc folder; a file opens on the server's desktop */
GUI.views.doc = function (data, frame) {
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.el('div', null, data.helpfiles));
  frame.appendChild(GUI.table(null, data.files.map(function (f) {
    return [GUI.button(f, function () { GUI.action('openfile', { location: 'doc', filename: f }); })];
  })));
};

