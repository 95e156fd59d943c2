/*
 * Views of the admin page's JSON pages: GUI.show (qdot.js) calls GUI.views[page](data, frame) with the page's
 * JSON. Each view shows the page's heading, labels and data as plain fields and tables, inputs named as the
 * server's handler reads them, one button per follow-up action, and the page's messages.
 */

/* ---------- surveys: start interview, edit survey, new survey, user assignment, feedback, reporting setup, users ---------- */
/* start interview: test, single or multi ID in a new window with the defines; the defines' meta names; the robot */
GUI.views.startinterview = function (data, frame) {
  var msg = GUI.el('div'), names = GUI.el('div');
  var id = GUI.el('input', { name: 'id', title: data.txtIdInfo });
  var defines = GUI.el('input', { name: 'define', title: data.txtDefinesInfo, onchange: function () { metanames(); } });
  var defs = function () { return jQuery.trim(defines.value) ? jQuery.trim(defines.value).split(/\s+/) : []; };
  var start = function (mode) {
    var p = { survey: data.survey, idmode: mode, define: defs() };
    if (mode !== 't' && !jQuery.trim(id.value)) return jQuery(msg).html(GUI.el('div', { 'class': 'errormessage' }, data.txtMissingId));
    if (mode !== 't') p[data.idparam] = jQuery.trim(id.value);
    window.open(GUI.url('startsurvey', p));
  };
  var metanames = function () {
    GUI.action('getmetanames', { survey: data.survey, define: defs() }, { done: function (m) {
      jQuery(names).empty().append(GUI.table(null, jQuery.map(m, function (v, k) { return [[k, v]]; })));
    } });
  };
  frame.appendChild(GUI.el('h1', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(GUI.el('table', { 'class': data.cssTable },
    GUI.el('tr', null, GUI.el('td', null, GUI.button(data.txtStartTest, function () { start('t'); })), GUI.el('td')),
    GUI.el('tr', null, GUI.el('td', null, data.txtId, ' ', id),
      GUI.el('td', null, GUI.button(data.txtStartSingle, function () { start('s'); }), GUI.button(data.txtStartMulti, function () { start('m'); }))),
    GUI.el('tr', null, GUI.el('td', null, data.txtDefines, ' ', defines), GUI.el('td', null, data.txtDefinesInfo))));
  frame.appendChild(msg);
  frame.appendChild(names);
  metanames();
  if (!data.showRobot) return;
  var robot = GUI.el('div', null, GUI.el('h2', null, data.txtRobot),
    GUI.field(data.txtRobotUrl, { name: 'url', size: 80, title: data.txtRobotUrlTT,
      value: location.href.replace(/[^\/]*$/, '') + GUI.url('startsurvey', { survey: data.survey, idmode: 't' }) }),
    GUI.field(data.txtRobotDelay, { name: 'delay', type: 'number', title: data.txtRobotDelayTT }),
    GUI.field(data.txtRobotWidth, { name: 'width', type: 'number' }));
  robot.appendChild(GUI.button(data.txtStartRobot, function () {
    var p = GUI.values(robot);
    if (!p.url) return jQuery(msg).html(GUI.el('div', { 'class': 'errormessage' }, data.txtRobotUrlMissing));
    GUI.download('printinterview', jQuery.extend({ survey: data.survey }, p));
  }));
  frame.appendChild(robot);
};

/* edit survey: the settings form, the survey's tools, downloads, export, archive, reset and delete */
GUI.views.editsurvey = function (data, frame) {
  var s = data.settings || {}, survey = data.survey;
  var act = function (action, params, opts) { return GUI.action(action, jQuery.extend({ survey: survey }, params), opts); };
  var again = function () { act('adminmenu', { edit: 'edit' }); };
  GUI.views.editsurvey.labels = data;
  frame.appendChild(GUI.el('h1', null, data.mainHeader + ' (' + survey + ')'));
  frame.appendChild(GUI.messages(data));

  // settings: every field that setsurveysettings reads is sent (a missing one is cleared)
  var form = GUI.el('div', null, GUI.el('h2', null, data.txtGeneralSettings),
    GUI.el('div', { 'class': 'qfield' }, data.txtStatus, ' ',
      GUI.el('input', { type: 'hidden', name: 'status', value: s.active ? '1' : '0' }),
      GUI.button(s.active ? data.txtDeactivate : data.txtActivate, function () {
        act('setsurveystatus', { status: s.active ? 0 : 1 }, { done: function (r) { if (r.success) again(); else GUI.show(r, true); } });
      })),
    GUI.field(data.txtTitle, { name: 'title', value: s.title, size: 50 }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtVersion, ' ', GUI.el('input', { name: 'version', value: s.version, size: 5 })),
      ' ', GUI.button('+1', function () { act('setsurveysettings', { incversion: 1 }); })),
    GUI.field(data.txtUrlParam, { name: 'idurlname', value: s.urlParameter }),
    GUI.field(data.txtTestmodeEnabled, { name: 'idtestmode', type: 'checkbox', checked: s.testmode }),
    GUI.field(data.txtAcceptUnknown, { name: 'idunknown', type: 'checkbox', checked: s.acceptUnknownIDs }),
    GUI.field(data.txtUseCookies, { name: 'usecookies', type: 'checkbox', checked: s.usesCookies }),
    GUI.field(data.txtTags, { name: 'tags', value: (s.tags || []).join(' '), size: 50 }),
    data.isAdmin ? GUI.el('div', { 'class': 'qfield' }, GUI.el('label', { title: data.txtServerSelect }, data.txtServer, ' ',
      GUI.select('server', [['', data.txtServerNone]].concat(data.serverList || []), s.server || ''))) : null,
    GUI.el('h2', null, data.txtCapiSettings),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtCapiMode, ' ', GUI.select('capimode', data.capiModes || [], s.capiMode))),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtCapiSyncMode, ' ', GUI.select('capisyncmode', data.capiSyncModes || [], s.capiSyncMode))),
    GUI.field(data.txtCapiSyncApiKey, { name: 'capisyncapikey', value: s.capiSyncApiKey, size: 40 }),
    data.isCATI ? [GUI.el('h2', null, data.txtCatiSettings), s.catiSettings
      ? GUI.table(null, jQuery.map(s.catiSettings, function (v, k) { return [[k, String(v)]]; })) : data.txtCatiNoSurvey] : null,
    GUI.el('h2', null, data.txtSurveyAccess), GUI.el('div', null, (s.access || []).join(', ')));
  form.appendChild(GUI.button(data.txtSave, function () { act('setsurveysettings', jQuery.extend({ setsettings: 1 }, GUI.values(form))); }));
  frame.appendChild(form);

  // the survey's tools: each answers a page of its own in the frame
  var tool = function (label, action, params, opts) { return GUI.button(label, function () { act(action, params, opts); }); };
  frame.appendChild(GUI.el('div', null, tool(data.txtScriptCheck, 'checkskript2'),
    tool(data.txtQuota, 'showquota'), tool(data.txtReporting, 'editreporting', {}, { view: 'reportingsetup' }),
    tool(data.txtUserAssign, 'userassign'), tool(data.txtIds, 'showid'), tool(data.txtLanguages, 'translation'),
    tool(data.txtFeedback, 'editfeedback'), tool(data.txtSurveyLog, 'getsurveylog'),
    GUI.button(data.txtCaseHistory, function () { GUI.download('getlogfile', { survey: survey }); }),
    tool(data.txtFilesystem, 'filemenu')));

  // downloads by navigation; the print page opens in a new window with the print parameters appended
  var params = GUI.el('input', { name: 'append', size: 40, placeholder: data.txtPrintParamsEx, title: data.txtPrintParamsEx });
  frame.appendChild(GUI.el('div', { 'class': 'qdownloads' }, GUI.el('h2', null, data.txtDownloads),
    GUI.button(data.txtExpandedScript, function () { GUI.download('expandskript', { survey: survey }); }),
    GUI.button(data.txtLrs, function () { GUI.download('createlrs', { survey: survey }); }),
    GUI.button(data.txtLrsFormat, function () { GUI.download('createlrs', { survey: survey, csv: 1 }); }),
    GUI.button(data.txtSurveyLog, function () { GUI.download('downloadsurveylog', { survey: survey }); }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtPrintParams, ' ', params), ' ',
      GUI.button(data.txtPrint, function () { window.open(GUI.url('printquestionnaire', { survey: survey, append: params.value })); }))));

  // export (answers this page with a prepared download), archive, reset and delete
  var reset = GUI.el('div', null, GUI.el('h2', null, data.txtReset), GUI.el('p', null, data.txtResetInfo),
    GUI.field(data.txtSure, { name: 'sure', type: 'checkbox' }),
    data.isAdmin ? GUI.field(data.txtCreateBackup, { name: 'backup', type: 'checkbox' }) : null);
  reset.appendChild(GUI.button(data.txtResetSurvey, function () { act('setsurveysettings', jQuery.extend({ reset: 1 }, GUI.values(reset))); }));
  var del = GUI.el('div', null, GUI.el('h2', null, data.txtDelete), GUI.el('p', null, data.txtDeleteInfo),
    GUI.field(data.txtCompany, { name: 'company' }), GUI.field(data.txtName, { name: 'name' }),
    GUI.field(data.txtPassword, { name: 'password', type: 'password' }));
  del.appendChild(GUI.button(data.txtDeleteSurvey, function () { act('deletesurvey', GUI.values(del), { method: 'POST' }); }));
  frame.appendChild(GUI.el('div', null, GUI.el('h2', null, data.txtExport), GUI.el('p', null, data.txtExportInfo),
    tool(data.txtExportSurvey, 'exportsurvey'),
    data.offerArchiving ? [GUI.el('h2', null, data.txtArchive), GUI.el('p', null, data.txtArchiveInfo), tool(data.txtArchiveSurvey, 'archivesurvey')] : null,
    reset, del));
};

/* new survey: create from a model, import a QP file (with progress), the archives and backups to download */
GUI.views.newsurvey = function (data, frame) {
  var again = function () { GUI.action('adminmenu', { 'new': 'new' }); };
  frame.appendChild(GUI.el('h1', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  // a created survey is chosen in the menu after a moment, as the server does after an import
  if (data.success && data.name) setTimeout(function () { window.location.href = 'SurveyServlet?action=admin&survey=' + encodeURIComponent(data.name); }, 3000);
  var create = GUI.el('div', null, GUI.el('h2', null, data.tableHeader),
    GUI.field(data.txtName, { name: 'name', value: data.name, title: data.txtCharRestriction }),
    GUI.field(data.txtTitle, { name: 'title', value: data.title, size: 50 }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtModel, ' ', GUI.select('model', data.models || [], data.model))));
  create.appendChild(GUI.button(data.txtButton, function () { GUI.action('createsurvey', GUI.values(create)); }));
  frame.appendChild(create);

  var file = GUI.el('input', { type: 'file', name: 'file-0', accept: '.qp', title: data.txt_select_file }), state = GUI.el('div');
  frame.appendChild(GUI.el('div', null, GUI.el('h2', null, data.txtImport), GUI.el('p', null, data.txtImportInfo), file,
    GUI.button(data.txtImport, function () {
      var f = file.files[0];
      if (!f) return jQuery(state).text(data.selectFileMsg);
      jQuery(state).text(data.uploadingFile);
      GUI.action('importsurvey', { filename: f.name, uuid: GUI.progress(state) }, { files: { 'file-0': f } });
    }), state));

  frame.appendChild(GUI.el('h2', null, data.txtArchive));
  if (!data.offerArchives) frame.appendChild(GUI.el('p', null, data.txtNoArchiveDir));
  else frame.appendChild(GUI.table([data.txtName, data.txtTitle], (data.archives || []).map(function (a) {
    return [GUI.el('a', { href: GUI.url('downloadarchive', { survey: a.name }) }, a.name), a.title || ''];
  })));
  frame.appendChild(GUI.el('h2', null, data.txtBackups));
  if (!data.offerBackups) frame.appendChild(GUI.el('p', null, data.txtNoBackupDir));
  else frame.appendChild(GUI.table([data.txtName, data.txtBackups, data.txtDate, ''], jQuery.map(data.backups || {}, function (list, survey) {
    return list.map(function (b) {
      return [survey, GUI.el('a', { href: GUI.url('downloadbackup', { survey: survey, filename: b.name }) }, b.filename),
        new Date(b.date).toLocaleString(), GUI.button('\u2715', function () { GUI.action('deletebackup', { survey: survey, filename: b.name }, { done: again }); })];
    });
  })));
};

/* user assignment: a box for each user (admins are always assigned); saving answers the edit survey page */
GUI.views.userassign = function (data, frame) {
  var row = function (u, assigned) {
    return [GUI.el('input', { type: 'checkbox', name: 'access', value: u.id, checked: assigned, disabled: u.isAdmin }), u.company, u.name];
  };
  var table = GUI.table(['', data.txtCompany, data.txtUser],
    (data.assignedUsers || []).map(function (u) { return row(u, true); }).concat((data.users || []).map(function (u) { return row(u, false); })));
  frame.appendChild(GUI.el('h1', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(table);
  frame.appendChild(GUI.button(data.txtSave, function () {
    GUI.action('saveuserassign', { survey: data.survey, access: jQuery(table).find('input[name=access]:checked:enabled').map(function () { return this.value; }).get() });
  }));
};

/* feedback of the respondents: each entry with its screenshot, marked done and answered; the list printed in a new window */
GUI.views.feedback = function (data, frame) {
  frame.appendChild(GUI.el('h1', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(GUI.messages(data));
  frame.appendChild(GUI.button(data.txtPrint, function () { window.open(GUI.url('printfeedback', { survey: data.survey })); }));
  frame.appendChild(GUI.table([data.txtDate, data.txtCase, data.txtScreen, data.txtResolution, data.txtSystem, data.txtDescription,
    data.txtScreenshot, data.txtYourResponse, data.txtDone, data.txtEditFeedback], (data.list || []).map(function (f) {
    var comment = GUI.el('textarea', { name: 'comment' }, f.comment || ''), done = GUI.el('input', { type: 'checkbox', name: 'done', checked: f.done });
    return [new Date(f.millis).toLocaleString(), f.lfd, f.screen, f.resolution, f.userAgent, f.msg,
      f.screenshot ? GUI.el('a', { href: GUI.url('getfeedbackscreenshot', { survey: data.survey, filename: f.screenshot }), target: '_blank' }, data.txtScreenshot) : '',
      comment, done, GUI.button(data.txtSave, function () {
        var p = { survey: data.survey, fid: f.millis, comment: comment.value };
        if (done.checked) p.done = 1;
        GUI.action('editfeedback', p);
      })];
  })));
};

/* a user of the user table, new or edited; a refused save answers this page again, for the same user */
GUI.views.edituser = function (data, frame, oldId) {
  var form = GUI.el('div', null, GUI.el('input', { type: 'hidden', name: 'uidtoedit', value: oldId !== undefined ? oldId : data.id || '' }),
    GUI.field(data.txtCompany, { name: 'ucompany', value: data.company }),
    GUI.field(data.txtName, { name: 'uname', value: data.name }),
    GUI.field(data.txtId, { name: 'uid', value: data.id }),
    GUI.field(data.txtPassword, { name: 'upassword', type: 'password', value: data.password }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtUserrole, ' ', GUI.select('uaccess',
      (data.role ? [] : [['', '']]).concat((data.userroles || []).map(function (r, i) { return [r, data.roleDescriptions[i]]; })), data.role))));
  var key = GUI.el('input', { name: 'uapikey', value: data.apiKey, size: 40 });
  form.appendChild(GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtApiKey, ' ', key), ' ', GUI.button(data.txtGenerate, function () {
    for (key.value = ''; key.value.length < 32;) key.value += Math.floor(Math.random() * 16).toString(16);
  })));
  var old = form.firstChild.value;
  form.appendChild(GUI.button(data.txtSave, function () {
    GUI.action('saveuser', GUI.values(form), { method: 'POST', done: function (d) {
      if (d.page === 'edituser') GUI.views.edituser(d, GUI.frame(), old);
      else GUI.show(d, true);
    } });
  }));
  frame.innerHTML = '';
  frame.appendChild(GUI.el('h1', null, data.mainHeader));
  frame.appendChild(GUI.messages({ msg: data.msg, success: false }));
  frame.appendChild(GUI.el('p', null, data.txtPasswordInfo));
  frame.appendChild(form);
};

/* reporting setup (an answer without a page field): the status texts, the finished codes, each user's visibility,
   the gtc tab files; it has no labels of its own, so the fields are named as in the page and the buttons as on
   edit survey */
GUI.views.reportingsetup = function (data, frame) {
  var c = data.configs || {}, es = GUI.views.editsurvey.labels || {}, survey = GUI.survey();
  var act = function (action, params, opts) { GUI.action(action, jQuery.extend({ survey: survey }, params), jQuery.extend({ view: 'reportingsetup' }, opts)); };
  frame.appendChild(GUI.el('h1', null, (es.txtReporting || 'reporting') + ' (' + survey + ')'));
  frame.appendChild(GUI.messages({ msg: data.msg, success: !data.error }));
  var fin = GUI.table(['finished', 'codes'], jQuery.map(c.finished || {}, function (codes, desc) {
    return [[GUI.el('input', { value: desc }), GUI.el('input', { value: codes })]];
  }).concat([[GUI.el('input'), GUI.el('input')]]));
  var texts = GUI.el('div', null, GUI.field('ignoreids', { name: 'ignoreids', value: (c.ignoreids || []).join(' '), size: 50 }),
    GUI.field('total', { name: 'total', value: c.total }), GUI.field('current', { name: 'current', value: c.current }),
    GUI.field('cancelled', { name: 'cancelled', value: c.cancelled }));
  frame.appendChild(texts);
  frame.appendChild(fin);
  frame.appendChild(GUI.button(es.txtSave || 'savereporting', function () {
    var p = GUI.values(texts), n = 0;
    // the rows are numbered from 1 without gaps: the server reads finished1.. up to the first one missing
    jQuery(fin).find('tr').each(function () {
      var i = jQuery(this).find('input');
      if (i.length && (i[0].value || i[1].value)) { n++; p['finished' + n] = i[0].value; p['finishcodes' + n] = i[1].value; }
    });
    act('savereporting', p);
  }));
  frame.appendChild(GUI.el('h2', null, 'access'));
  frame.appendChild(GUI.table(['user', 'overview', 'stats', 'tables', 'livetabs', 'tabfile', 'quotaall', 'quota', ''], jQuery.map(c.access || {}, function (f, user) {
    var box = function (name, on) { return GUI.el('input', { type: 'checkbox', name: name, checked: on }); };
    var row = [user, box('overview', f.overview), box('stats', f.stats), box('tables', f.tables), box('livetabs', f.livetabs),
      GUI.el('input', { name: 'tabfile', value: f.tabfile, list: 'q-gtcfiles' }), box('quotaall', !f.quotavars),
      GUI.el('input', { name: 'quota', value: (f.quotavars || []).join(' ') })];
    row.push(GUI.button(es.txtSave || 'savereportingvisibility', function () {
      act('savereportingvisibility', jQuery.extend({ user: user }, GUI.values(jQuery(this).closest('tr'))));
    }));
    return [row];
  })));
  frame.appendChild(GUI.el('datalist', { id: 'q-gtcfiles' }, ['a.tab'].concat(data.gtcFiles || []).map(function (f) { return GUI.el('option', { value: f }); })));
  var file = GUI.el('input', { type: 'file', name: 'file-0' });
  frame.appendChild(GUI.el('h2', null, 'gtcFiles'));
  frame.appendChild(GUI.el('ul', null, (data.gtcFiles || []).map(function (f) {
    return GUI.el('li', null, GUI.el('a', { href: GUI.url('getfile', { survey: survey, filename: f, location: 'gtc' }) }, f));
  })));
  if (data.missingTabFiles && data.missingTabFiles.length) frame.appendChild(GUI.el('div', { 'class': 'warningmessage' }, 'missingTabFiles: ' + data.missingTabFiles.join(', ')));
  frame.appendChild(GUI.el('div', null, file, GUI.button('gtcfileupload', function () { if (file.files[0]) act('gtcfileupload', {}, { files: { 'file-0': file.files[0] } }); })));
};


/* ---------- IDs and data: showids, exportdata, editdata, editcase, editdeleteddata, editcolmap, editvarinc ---------- */


/* ---------- translation: translationmain, translation, translationssaved, editnativelang ---------- */


/* ---------- quotas, tables and server: changequota, gtcselection, serverstatus, serverlog, licenseresult, doc ---------- */

