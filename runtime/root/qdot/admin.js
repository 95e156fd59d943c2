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
    var p = { idmode: mode, define: defs() };
    if (mode !== 't' && !jQuery.trim(id.value)) return jQuery(msg).html(GUI.el('div', { 'class': 'errormessage' }, data.txtMissingId));
    if (mode !== 't') p[data.idparam] = jQuery.trim(id.value);
    window.open(GUI.url('startsurvey', p));
  };
  var metanames = function () {
    GUI.action('getmetanames', { define: defs() }, { done: function (m) {
      jQuery(names).empty().append(GUI.table(null, jQuery.map(m, function (v, k) { return [[k, v]]; })));
    } });
  };
  frame.appendChild(GUI.el('h2', null, data.mainHeader + ' (' + data.survey + ')'));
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
      value: location.href.replace(/[^\/]*$/, '') + GUI.url('startsurvey', { idmode: 't' }) }),
    GUI.field(data.txtRobotDelay, { name: 'delay', type: 'number', title: data.txtRobotDelayTT }),
    GUI.field(data.txtRobotWidth, { name: 'width', type: 'number' }));
  robot.appendChild(GUI.button(data.txtStartRobot, function () {
    var p = GUI.values(robot);
    if (!p.url) return jQuery(msg).html(GUI.el('div', { 'class': 'errormessage' }, data.txtRobotUrlMissing));
    GUI.download('printinterview', p);
  }));
  frame.appendChild(robot);
};

/* edit survey: the settings form, the survey's tools, downloads, export, archive, reset and delete */
GUI.views.editsurvey = function (data, frame) {
  var s = data.settings || {};
  var again = function () { GUI.action('adminmenu', { edit: 'edit' }); };
  frame.appendChild(GUI.el('h2', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(GUI.messages(data));

  // settings: every field that setsurveysettings reads is sent (a missing one is cleared)
  var form = GUI.el('div', null, GUI.el('h2', null, data.txtGeneralSettings),
    GUI.el('div', { 'class': 'qfield' }, data.txtStatus, ' ',
      GUI.el('input', { type: 'hidden', name: 'status', value: s.active ? '1' : '0' }),
      GUI.button(s.active ? data.txtDeactivate : data.txtActivate, function () {
        GUI.action('setsurveystatus', { status: s.active ? 0 : 1 }, { done: function (r) { if (r.success) again(); else GUI.show(r, true); } });
      })),
    GUI.field(data.txtTitle, { name: 'title', value: s.title, size: 50 }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtVersion, ' ', GUI.el('input', { name: 'version', value: s.version, size: 5 })),
      ' ', GUI.button('+1', function () { GUI.action('setsurveysettings', { incversion: 1 }); })),
    GUI.field(data.txtUrlParam, { name: 'idurlname', value: s.urlParameter }),
    GUI.field(data.txtTestmodeEnabled, { name: 'idtestmode', type: 'checkbox', checked: s.testmode }),
    GUI.field(data.txtAcceptUnknown, { name: 'idunknown', type: 'checkbox', checked: s.acceptUnknownIDs }),
    GUI.field(data.txtUseCookies, { name: 'usecookies', type: 'checkbox', checked: s.usesCookies }),
    GUI.field(data.txtTags, { name: 'tags', value: (s.tags || []).join(' '), size: 50 }),
    data.isAdmin ? GUI.el('div', { 'class': 'qfield' }, GUI.el('label', { title: data.txtServerSelect }, data.txtServer, ' ',
      GUI.select('server', [['', data.txtServerNone]].concat(data.serverList || []), s.server || ''))) : null,
    GUI.el('h2', null, data.txtCapiSettings),
    GUI.field(data.txtCapiMode, GUI.select('capimode', data.capiModes || [], s.capiMode)),
    GUI.field(data.txtCapiSyncMode, GUI.select('capisyncmode', data.capiSyncModes || [], s.capiSyncMode)),
    GUI.field(data.txtCapiSyncApiKey, { name: 'capisyncapikey', value: s.capiSyncApiKey, size: 40 }),
    data.isCATI ? [GUI.el('h2', null, data.txtCatiSettings), s.catiSettings
      ? GUI.table(null, jQuery.map(s.catiSettings, function (v, k) { return [[k, String(v)]]; })) : data.txtCatiNoSurvey] : null,
    GUI.el('h2', null, data.txtSurveyAccess), GUI.el('div', null, (s.access || []).join(', ')));
  form.appendChild(GUI.button(data.txtSave, function () { GUI.action('setsurveysettings', jQuery.extend({ setsettings: 1 }, GUI.values(form))); }));
  frame.appendChild(form);

  // the survey's tools: each answers a page of its own in the frame; the reporting setup and the survey log have no
  // labels of their own, they are shown with this page's
  var tool = function (label, action, opts) { return GUI.button(label, function () { GUI.action(action, {}, opts); }); };
  var labelled = function (view, labels) { return { done: function (d) { GUI.show(jQuery.extend(d, labels), true, view); } }; };
  frame.appendChild(GUI.el('div', null, tool(data.txtScriptCheck, 'checkskript2'),
    tool(data.txtQuota, 'showquota'), tool(data.txtReporting, 'editreporting', labelled('reportingsetup', { txtReporting: data.txtReporting, txtSave: data.txtSave })),
    tool(data.txtUserAssign, 'userassign'), tool(data.txtIds, 'showid'), tool(data.txtLanguages, 'translation'),
    tool(data.txtFeedback, 'editfeedback'), tool(data.txtSurveyLog, 'getsurveylog', labelled(null, { mainHeader: data.txtSurveyLog })),
    GUI.button(data.txtCaseHistory, function () { GUI.download('getlogfile'); }),
    tool(data.txtFilesystem, 'filemenu')));

  // downloads by navigation; the print page opens in a new window with the print parameters appended
  var params = GUI.el('input', { name: 'append', size: 40, placeholder: data.txtPrintParamsEx, title: data.txtPrintParamsEx });
  frame.appendChild(GUI.el('div', { 'class': 'qdownloads' }, GUI.el('h2', null, data.txtDownloads),
    GUI.button(data.txtExpandedScript, function () { GUI.download('expandskript'); }),
    GUI.button(data.txtLrs, function () { GUI.download('createlrs'); }),
    GUI.button(data.txtLrsFormat, function () { GUI.download('createlrs', { csv: 1 }); }),
    GUI.button(data.txtSurveyLog, function () { GUI.download('downloadsurveylog'); }),
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtPrintParams, ' ', params), ' ',
      GUI.button(data.txtPrint, function () { window.open(GUI.url('printquestionnaire', { append: params.value })); }))));

  // export (answers this page with a prepared download), archive, reset and delete
  var reset = GUI.el('div', null, GUI.el('h2', null, data.txtReset), GUI.el('p', null, data.txtResetInfo),
    GUI.field(data.txtSure, { name: 'sure', type: 'checkbox' }),
    data.isAdmin ? GUI.field(data.txtCreateBackup, { name: 'backup', type: 'checkbox' }) : null);
  reset.appendChild(GUI.button(data.txtResetSurvey, function () { GUI.action('setsurveysettings', jQuery.extend({ reset: 1 }, GUI.values(reset))); }));
  var del = GUI.el('div', null, GUI.el('h2', null, data.txtDelete), GUI.el('p', null, data.txtDeleteInfo),
    GUI.field(data.txtCompany, { name: 'company' }), GUI.field(data.txtName, { name: 'name' }),
    GUI.field(data.txtPassword, { name: 'password', type: 'password' }));
  del.appendChild(GUI.button(data.txtDeleteSurvey, function () { GUI.action('deletesurvey', GUI.values(del), { method: 'POST' }); }));
  frame.appendChild(GUI.el('div', null, GUI.el('h2', null, data.txtExport), GUI.el('p', null, data.txtExportInfo),
    tool(data.txtExportSurvey, 'exportsurvey'),
    data.offerArchiving ? [GUI.el('h2', null, data.txtArchive), GUI.el('p', null, data.txtArchiveInfo), tool(data.txtArchiveSurvey, 'archivesurvey')] : null,
    reset, del));
};

/* new survey: create from a model, import a QP file (with progress), the archives and backups to download */
GUI.views.newsurvey = function (data, frame) {
  var again = function () { GUI.action('adminmenu', { 'new': 'new' }); };
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  // a created survey is chosen in the menu after a moment, as the server does after an import
  if (data.success && data.name) setTimeout(function () { window.location.href = 'SurveyServlet?action=admin&survey=' + encodeURIComponent(data.name); }, 3000);
  var create = GUI.el('div', null, GUI.el('h2', null, data.tableHeader),
    GUI.field(data.txtName, { name: 'name', value: data.name, title: data.txtCharRestriction }),
    GUI.field(data.txtTitle, { name: 'title', value: data.title, size: 50 }),
    GUI.field(data.txtModel, GUI.select('model', data.models || [], data.model)));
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

  // archives and backups: the admin's only (the page has them then)
  if (!data.archives) return;
  frame.appendChild(GUI.el('h2', null, data.txtArchive));
  if (!data.offerArchives) frame.appendChild(GUI.el('p', null, data.txtNoArchiveDir));
  else frame.appendChild(GUI.table([data.txtName, data.txtTitle], data.archives.map(function (a) {
    return [GUI.el('a', { href: GUI.url('downloadarchive', { survey: a.name }) }, a.name), a.title || ''];
  })));
  frame.appendChild(GUI.el('h2', null, data.txtBackups));
  if (!data.offerBackups) frame.appendChild(GUI.el('p', null, data.txtNoBackupDir));
  else frame.appendChild(GUI.table([data.txtName, data.txtBackups, data.txtDate, ''], jQuery.map(data.backups, function (list, survey) {
    return list.map(function (b) {
      return [survey, GUI.el('a', { href: GUI.url('downloadbackup', { survey: survey, filename: b.name }) }, b.filename),
        new Date(b.date).toLocaleString(), GUI.button('\u2715', function () {
          GUI.action('deletebackup', { survey: survey, filename: b.name }, { done: function (r) { if (r.success) again(); else GUI.show(r, true); } });
        })];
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
  frame.appendChild(GUI.el('h2', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(table);
  frame.appendChild(GUI.button(data.txtSave, function () {
    GUI.action('saveuserassign', { access: jQuery(table).find('input[name=access]:checked:enabled').map(function () { return this.value; }).get() });
  }));
};

/* feedback of the respondents: each entry with its screenshot, marked done and answered; the list printed in a new window */
GUI.views.feedback = function (data, frame) {
  frame.appendChild(GUI.el('h2', null, data.mainHeader + ' (' + data.survey + ')'));
  frame.appendChild(GUI.messages(data));
  frame.appendChild(GUI.button(data.txtPrint, function () { window.open(GUI.url('printfeedback')); }));
  frame.appendChild(GUI.table([data.txtDate, data.txtCase, data.txtScreen, data.txtResolution, data.txtSystem, data.txtDescription,
    data.txtScreenshot, data.txtYourResponse, data.txtDone, data.txtEditFeedback], (data.list || []).map(function (f) {
    var comment = GUI.el('textarea', { name: 'comment' }, f.comment || ''), done = GUI.el('input', { type: 'checkbox', name: 'done', checked: f.done });
    return [f.date, f.lfd, f.screen, f.resolution, f.userAgent, f.msg,
      f.screenshot ? GUI.el('a', { href: GUI.url('getfeedbackscreenshot', { filename: f.screenshot }), target: '_blank' }, data.txtScreenshot) : '',
      comment, done, GUI.button(data.txtSave, function () {
        var p = { fid: f.millis, comment: comment.value };
        if (done.checked) p.done = 1;
        GUI.action('editfeedback', p);
      })];
  })));
};

/* a user of the user table, new or edited; a refused save answers this page again, for the same user */
GUI.views.edituser = function (data, frame, oldId) {
  var old = oldId !== undefined ? oldId : data.id || '';
  var form = GUI.el('div', null, GUI.el('input', { type: 'hidden', name: 'uidtoedit', value: old }),
    GUI.field(data.txtCompany, { name: 'ucompany', value: data.company }),
    GUI.field(data.txtName, { name: 'uname', value: data.name }),
    GUI.field(data.txtId, { name: 'uid', value: data.id }),
    GUI.field(data.txtPassword, { name: 'upassword', type: 'password', value: data.password }),
    GUI.field(data.txtUserrole, GUI.select('uaccess',
      (data.userroles || []).map(function (r, i) { return [r, data.roleDescriptions[i]]; }), data.role)));
  var key = GUI.el('input', { name: 'uapikey', value: data.apiKey, size: 40 });
  form.appendChild(GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtApiKey, ' ', key), ' ', GUI.button(data.txtGenerate, function () {
    for (key.value = ''; key.value.length < 32;) key.value += Math.floor(Math.random() * 16).toString(16);
  })));
  form.appendChild(GUI.button(data.txtSave, function () {
    GUI.action('saveuser', GUI.values(form), { method: 'POST', done: function (d) {
      if (d.page === 'edituser') GUI.views.edituser(d, GUI.frame(), old);
      else GUI.show(d, true);
    } });
  }));
  frame.innerHTML = '';
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages({ msg: data.msg, success: false }));
  frame.appendChild(GUI.el('p', null, data.txtPasswordInfo));
  frame.appendChild(form);
};

/* reporting setup (an answer without a page field): the status texts, the finished codes, each user's visibility,
   the gtc tab files, under the labels of its page; the heading and the buttons are edit survey's labels, passed with
   the answer (and kept with each answer here) */
GUI.views.reportingsetup = function (data, frame) {
  var c = data.configs || {}, labels = { txtReporting: data.txtReporting, txtSave: data.txtSave };
  var act = function (action, params, opts) {
    GUI.action(action, params, jQuery.extend({ done: function (d) { GUI.show(jQuery.extend(d, labels), true, 'reportingsetup'); } }, opts));
  };
  frame.appendChild(GUI.el('h2', null, data.txtReporting + ' (' + GUI.survey() + ')'));
  frame.appendChild(GUI.messages({ msg: data.msg, success: !data.error }));
  var fin = GUI.table([data.txtDescription, data.txtFinished], jQuery.map(c.finished || {}, function (codes, desc) {
    return [[GUI.el('input', { value: desc }), GUI.el('input', { value: codes })]];
  }).concat([[GUI.el('input'), GUI.el('input')]]));
  var texts = GUI.el('div', null, GUI.field(data.txtIgnored + ' ' + data.txtIds, { name: 'ignoreids', value: (c.ignoreids || []).join(' '), size: 50 }),
    GUI.field(data.txtTotal, { name: 'total', value: c.total }), GUI.field(data.txtCurrent, { name: 'current', value: c.current }),
    GUI.field(data.txtCancelled, { name: 'cancelled', value: c.cancelled }));
  frame.appendChild(texts);
  frame.appendChild(fin);
  frame.appendChild(GUI.button(data.txtSave, function () {
    var p = GUI.values(texts), n = 0;
    // the rows are numbered from 1 without gaps: the server reads finished1.. up to the first one missing
    jQuery(fin).find('tr').each(function () {
      var i = jQuery(this).find('input');
      if (i.length && (i[0].value || i[1].value)) { n++; p['finished' + n] = i[0].value; p['finishcodes' + n] = i[1].value; }
    });
    act('savereporting', p);
  }));
  frame.appendChild(GUI.el('h2', null, data.txtAccess));
  frame.appendChild(GUI.table([data.txtUser, data.txtOverview, data.txtStatistics, data.txtTables, data.txtLiveTabs, data.txtFile,
    data.txtQuota, data.txtVariable, ''], jQuery.map(c.access || {}, function (f, user) {
    var box = function (name, on) { return GUI.el('input', { type: 'checkbox', name: name, checked: on }); };
    var row = [user, box('overview', f.overview), box('stats', f.stats), box('tables', f.tables), box('livetabs', f.livetabs),
      GUI.el('input', { name: 'tabfile', value: f.tabfile, list: 'q-gtcfiles' }), box('quotaall', !f.quotavars),
      GUI.el('input', { name: 'quota', value: (f.quotavars || []).join(' ') })];
    row.push(GUI.button(data.txtSave, function () {
      act('savereportingvisibility', jQuery.extend({ user: user }, GUI.values(jQuery(this).closest('tr'))));
    }));
    return [row];
  })));
  frame.appendChild(GUI.el('datalist', { id: 'q-gtcfiles' }, (data.gtcFiles || []).map(function (f) { return GUI.el('option', { value: f }); })));
  var file = GUI.el('input', { type: 'file', name: 'file-0' }), state = GUI.el('div');
  frame.appendChild(GUI.el('h2', null, data.txtTables));
  frame.appendChild(GUI.el('ul', null, (data.gtcFiles || []).map(function (f) {
    return GUI.el('li', null, GUI.el('a', { href: GUI.url('getfile', { filename: f, location: 'gtc' }) }, f));
  })));
  if (data.missingTabFiles && data.missingTabFiles.length) frame.appendChild(GUI.el('div', { 'class': 'warningmessage' }, data.txtMissingTabFile + ' ' + data.missingTabFiles.join(', ')));
  frame.appendChild(GUI.el('div', null, file, GUI.button(data.txtSave, function () {
    if (!file.files[0]) return jQuery(state).text(data.selectFileMsg);
    act('gtcfileupload', {}, { files: { 'file-0': file.files[0] } });
  }), state));
};


/* ---------- IDs and data: showids, exportdata, editdata, editcase, editdeleteddata, editcolmap, editvarinc ---------- */
/* the views of the ID and data pages, with their small parts: a checkbox, a chosen file, a page shown again with an
   answer's message, a file's lines, the data set table */
(function () {
  var el = GUI.el;
  /* a checkbox whose value is its name (the handlers compare them) */
  function check(name, label, on) {
    return el('label', null, el('input', { type: 'checkbox', name: name, value: name, checked: on }), ' ', label, ' ');
  }
  /* the chosen file of a file input, or null after showing msg */
  function chosenFile(fileInput, msgEl, msg) {
    var f = fileInput.files && fileInput.files[0];
    if (!f) jQuery(msgEl).text(msg);
    return f || null;
  }
  /* asks for the page again (action) and shows it with labels (from the page it was reached from; may be null) and, if
     given, the message of an answer r ({success, msg, failed, unknown}), or done when it has none */
  function showAgain(action, params, labels, r, done) {
    GUI.action(action, params, { done: function (page) {
      if (r) jQuery.extend(page, { msg: [r.msg || done].concat(r.failed || [], r.unknown || []).join(' '), success: r.success });
      GUI.show(jQuery.extend(page, labels), true);
    }});
  }
  /* the list of a file's lines, or the missing text */
  function lines(list, missing) {
    return list && list.length ? el('pre', null, list.join('\n')) : el('div', { 'class': 'warningmessage' }, missing);
  }
  /* the data set table of editdata and editdeleteddata: case number, respondent ID, status (data export's labels, passed
     with the page), breaks and date, then the cells that cells(lfd, dataset) gives under the headings head; a search
     field hides the rows without its text */
  function caseTable(data, head, cells) {
    var keys = Object.keys(data.datasets || {}).sort(function (a, b) { return a - b; });
    var table = GUI.table([data.txtCase, data.txtRespid, data.txtStatus, data.txtBreaks, ''].concat(head), keys.map(function (lfd) {
      var di = data.datasets[lfd];
      return [lfd, di.respid, di.isBrkDat ? data.cancelled : data.completed, String(di.numBreaks || 0), di.date].concat(cells(lfd, di));
    }));
    var search = el('input', { name: 'search',
      oninput: function () {
        var s = this.value.toLowerCase();
        jQuery(table).find('tr').slice(1).each(function () { jQuery(this).toggle(jQuery(this).text().toLowerCase().indexOf(s) >= 0); });
      }
    });
    return el('div', null, GUI.field(data.txtSearch, search),
      el('div', null, data.txtNoDataAvailable + ': ' + keys.length), table);
  }

  /* showids: the ID table (paged, searched by idspagedatatable), the change of one ID, adding, generating and uploading
     IDs with preloads, validation, downloads and clearing every ID with the login */
  GUI.views.showids = function (data, frame) {
    var last = GUI.views.showids.last;
    if (last.survey !== data.survey) jQuery.extend(last, { survey: data.survey, start: 0, header: null });
    if (data.preloadHeader) last.header = data.preloadHeader;
    var header = last.header || [];
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    if (data.changed) frame.appendChild(el('div', { 'class': 'infomessage' }, data.txt_changed + ': ' + data.changed.respid + ' ' + data.changed.state));
    if (data.removed) frame.appendChild(el('div', { 'class': 'infomessage' }, data.txt_removed));
    var r = data.uploadResult;
    if (r) frame.appendChild(el('div', null, el('h2', null, data.txt_upload_summary), GUI.messages({ errLog: r.errLog }), GUI.table(null, [
      [data.txt_added, r.idsAdded.join(' ')], [data.txt_ignored, r.idsIgnored.join(' ')], [data.txt_merged, r.idsMerged.join(' ')],
      [data.txt_preloads + ' ' + data.txt_added, r.preloadsAdded.join(' ')], [data.txt_preloads + ' ' + data.txt_ignored, r.preloadsIgnored.join(' ')],
      [data.txt_preloads + ' ' + data.txt_merged, r.preloadsMerged.join(' ')]])));
    if (data.validate) frame.appendChild(el('div', null, el('h2', null, data.txt_validation_result),
      el('div', null, data.txt_invalid_states + ': ' + (data.errEntries || []).length),
      data.errEntries ? GUI.table([data.txt_id, data.txt_state, ''], data.errEntries.map(function (e) {
        return [e.respid, e.state, '\u2192 ' + e.stateByData];
      })) : null));

    // the table: a page of IDs, filtered by ID, type and state
    var edit = el('div'), rows = el('div'), pos = el('span'), count = 0;
    var filter = el('div', null, el('label', null, data.txt_id, ' ', el('input', { name: 'search[value]', value: last.search })), ' ',
      el('label', null, data.txt_type, ' ', GUI.select('type', [['', ''], ['single', data.txt_singles], ['multi', data.txt_multis]], last.type)), ' ',
      el('label', null, data.txt_state, ' ', GUI.select('state', [''].concat(data.states), last.state)), ' ',
      GUI.button(data.txt_ids, function () { last.start = 0; load(); }));
    var load = function () {
      var f = GUI.values(filter);
      last.search = f['search[value]']; last.type = f.type; last.state = f.state;
      GUI.action('idspagedatatable', { draw: 1, start: last.start, length: last.length, 'search[value]': last.search,
        single: last.type !== 'multi', multi: last.type !== 'single', state: last.state }, { done: function (t) {
        count = t.recordsFiltered;
        jQuery(pos).text((t.recordsFiltered ? last.start + 1 : 0) + '-' + (last.start + t.data.length) + ' / ' + t.recordsFiltered + ' (' + t.recordsTotal + ')');
        jQuery(rows).empty().append(GUI.table([data.txt_id, data.txt_password, data.txt_type, data.txt_state, data.txt_mode, data.txt_interviewer, '']
          .concat(header.slice(1)), t.data.map(function (row) {
          var cells = row.slice(0, 6).concat([[
            GUI.button(data.txt_edit, function () {
              var form = edit.querySelector('form');
              form.elements.id.value = row[0];
              form.elements.password.value = row[1];
              jQuery(form.elements.state).val(row[3] || 'fresh');
              jQuery(form.elements.mode).val(row[4] || 'undef');
              jQuery(form.elements.interviewer).val(row[5]);
            }),
            GUI.button(data.txt_del, function () {
              if (window.confirm(data.txt_del_info + ': ' + row[0]))
                GUI.action('removerespid', row[2] === 'M' ? { id: row[0], multi: 1 } : { id: row[0] });
            })]]);
          return cells.concat(row.slice(7));
        })));
      }});
    };
    frame.appendChild(el('div', null, el('h2', null, data.txt_ids), filter, rows, el('div', null,
      GUI.button('\u2039', function () { last.start = Math.max(0, last.start - last.length); load(); }), ' ', pos, ' ',
      GUI.button('\u203a', function () { if (last.start + last.length < count) { last.start += last.length; load(); } }))));

    // change one ID
    edit.appendChild(el('form', { onsubmit: function () { return false; } }, el('h2', null, data.txt_edit), el('div', null, data.txt_change_info),
      el('label', null, data.txt_id, ' ', el('input', { name: 'id' })), ' ',
      el('label', null, data.txt_state, ' ', GUI.select('state', data.states)), ' ',
      el('label', null, data.txt_mode, ' ', GUI.select('mode', data.modes)), ' ',
      el('label', null, data.txt_interviewer, ' ', GUI.select('interviewer', data.interviewer)), ' ',
      el('label', null, data.txt_password, ' ', el('input', { name: 'password' })), ' ',
      GUI.button(data.txt_edit, function () { GUI.action('changerespid', GUI.values(edit)); })));
    frame.appendChild(edit);

    // add IDs, one per row, as singles or multis
    var add = el('div', null, el('h2', null, data.txt_add_ids), el('div', null, data.txt_add_ids_info),
      el('label', null, data.txt_oneperrow, el('br'), el('textarea', { name: 'ids', rows: 5, cols: 30 })), el('br'),
      el('label', null, el('input', { type: 'radio', name: 'addtype', value: 's', checked: true }), ' ', data.txt_singles), ' ',
      el('label', null, el('input', { type: 'radio', name: 'addtype', value: 'm' }), ' ', data.txt_multis), ' ',
      GUI.button(data.txt_add, function () {
        var v = GUI.values(add), ids = jQuery.trim(v.ids).split(/\s*\n\s*/).filter(function (s) { return s; });
        GUI.action('uploadids', v.addtype === 'm' ? { multi: 1 } : {}, { body: { ids: ids } });
      }));
    frame.appendChild(add);

    // generate IDs: numeric in a range, or alphanumeric of a length
    var genMsg = el('div', { 'class': 'errormessage' });
    var gen = el('div', null, el('h2', null, data.txt_generator),
      el('label', null, data.txt_amount, ' ', el('input', { name: 'amount', size: 5 })), ' ',
      el('label', null, data.txt_range_check, ' ', el('input', { name: 'dist', size: 3, value: '0' })), el('br'),
      el('label', null, el('input', { type: 'radio', name: 'gentype', value: 'numeric' }), ' ', data.txt_numeric), ' ',
      el('label', null, data.txt_rangefrom, ' ', el('input', { name: 'from', size: 8 })), ' ',
      el('label', null, data.txt_rangeto, ' ', el('input', { name: 'to', size: 8 })), el('br'),
      el('label', null, el('input', { type: 'radio', name: 'gentype', value: 'alpha', checked: true }), ' ', data.txt_alpha), ' ',
      el('input', { name: 'length', size: 3 }), ' ',
      GUI.button(data.txt_add, function () {
        var v = GUI.values(gen), numeric = v.gentype === 'numeric', num = /^\d+$/;
        var need = numeric ? [v.amount, v.from, v.to] : [v.amount, v.length];
        if (need.some(function (x) { return !x; })) return jQuery(genMsg).text(numeric ? data.txt_input_miss_numeric : data.txt_input_miss_alpha);
        if (need.concat([v.dist]).some(function (x) { return !num.test(x); })) return jQuery(genMsg).text(data.txt_input_invalid);
        if (numeric && v.to - v.from + 1 < +v.amount) return jQuery(genMsg).text(data.txt_range_size);
        GUI.action('generateids', numeric ? { amount: v.amount, dist: v.dist, numeric: 1, from: v.from, to: v.to }
          : { amount: v.amount, dist: v.dist, length: v.length });
      }), genMsg);
    frame.appendChild(gen);

    // preloads: a CSV file of IDs with their preloads
    var file = el('input', { type: 'file', name: 'file-0' }), upMsg = el('div', { 'class': 'infomessage' });
    var pre = el('div', null, el('h2', null, data.txt_csv_upload),
      el('label', null, data.txt_csv_select, ' ', file), el('br'),
      check('overridepasswords', data.txt_override_passwords), check('overridemodes', data.txt_override_modes),
      GUI.button(data.buttonUpload, function () {
        var f = chosenFile(file, upMsg, data.selectFileMsg);
        if (!f) return;
        jQuery(upMsg).text(data.uploadingFile);
        GUI.action('uploadpreloads', GUI.values(pre), { files: { 'file-0': f } });
      }), upMsg);
    frame.appendChild(pre);

    // validation and downloads
    frame.appendChild(el('div', null, el('h2', null, data.txt_validation_result),
      GUI.button(data.txt_validation_result, function () { GUI.action('validateids'); }), ' ',
      GUI.button(data.txt_singles, function () { GUI.download('downloadsingles'); }),
      GUI.button(data.txt_multis, function () { GUI.download('downloadmultis'); }),
      GUI.button(data.txtLoadLink, function () { GUI.download('downloadlinks'); })));

    // delete every ID: confirmed by the login
    var clear = el('div', null, el('h2', null, data.txt_del_ids), el('div', null, data.txt_del_ids_info), el('div', null, data.txt_enter_login),
      el('label', null, data.txtCompany, ' ', el('input', { name: 'company' })), ' ',
      el('label', null, data.txtName, ' ', el('input', { name: 'name' })), ' ',
      el('label', null, data.txtPassword, ' ', el('input', { name: 'password', type: 'password' })), ' ',
      GUI.button(data.txt_del, function () { GUI.action('clearid', {}, { body: GUI.values(clear) }); }));
    frame.appendChild(clear);
    load();
  };
  /* what the ID table showed last: its place, filter and the preload header (not every answer carries it) */
  GUI.views.showids.last = { start: 0, length: 20, search: '', type: '', state: '' };

  /* exportdata: the case counts, the export of each type with its options (uuid progress, then the prepared download),
     the database tables and log files, and the way to the column map, variable list and native data */
  GUI.views.exportdata = function (data, frame) {
    var progress = el('div', { 'class': 'infomessage' });
    var again = function (action, params) { GUI.action(action, jQuery.extend(params, { uuid: GUI.progress(progress) })); };
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    frame.appendChild(progress);
    frame.appendChild(GUI.table(null, [[data.completed, String(data.numCompleted)], [data.cancelled, String(data.numCancelled)],
      [data.ignored, String(data.numIgnored)]]));
    // offerColmap is the page's flag of the editsurvey right, which rebuilddata and droptable need as well
    frame.appendChild(el('div', null, GUI.button(data.refresh, function () { again('adminmenu', { exportdata: 'exportdata' }); }),
      data.offerColmap ? GUI.button(data.rebuild, function () { again('rebuilddata', {}); }) : null));

    if (data.offerDownloadTable) {
      var types = [['ascii', data.ascii], ['csv', data.csv], ['csvgtc', data.textcsv], ['opn', data.opn]]
        .concat(data.offerSPSS ? [['spss', data.spss]] : [])
        .concat([['audio', data.audio], ['photo', data.photo], ['video', data.video], ['misc', data.misc]]);
      var vars = (data.colmap || []).map(function (l) { return l.split(' ')[0]; }).filter(function (v) { return v.indexOf('__') !== 0; });
      var form = el('div', null, el('h2', null, data.titleOpnDownload),
        el('label', null, data.txtType, ' ', GUI.select('type', types, 'csv')), ' ',
        el('label', null, el('input', { type: 'radio', name: 'cmpl', value: '1', checked: true }), ' ', data.completed), ' ',
        el('label', null, el('input', { type: 'radio', name: 'cmpl', value: '0' }), ' ', data.cancelled),
        data.offerSPSS ? null : el('div', { 'class': 'warningmessage' }, data.txtNoGTC),
        el('div', { 'class': 'qfield' }, el('label', null, el('input', { type: 'checkbox', name: 'addtag', value: '1' }), ' ', data.txtRememberCases), ' ',
          el('label', null, data.txtInsertDescription, ' ', el('input', { name: 'description' }))),
        data.exportTags && data.exportTags.length ? el('div', { 'class': 'qfield' }, data.txtExcludeCases, ' ', data.exportTags.map(function (t) {
          return el('label', null, el('input', { type: 'checkbox', name: 'exclusion', value: t }), ' ', t, ' ');
        })) : null,
        GUI.field(data.txtAddVariables,
          el('select', { name: 'additional', multiple: true, size: Math.min(5, vars.length || 1) }, vars.map(function (v) { return el('option', { value: v }, v); }))),
        el('div', { 'class': 'qfield' }, data.txtOpnOnly + ': ', el('label', null, data.txtDelimiter, ' ', el('input', { name: 'delimiter', size: 3 })), ' ',
          el('label', null, el('input', { type: 'checkbox', name: 'opnuserespid', value: '1' }), ' ', data.txtUseRespid)),
        GUI.button(data.titleOpnDownload, function () {
          again('downloaddata', GUI.values(form));
        }));
      frame.appendChild(form);
    }

    if (data.offerColmap) frame.appendChild(el('div', null, el('h2', null, data.headerColmap),
      el('div', null, data.colmap && data.colmap.length ? data.colmapLastModified : data.colmapMissing),
      GUI.button(data.headerColmap, function () { GUI.action('editcolmap'); })));
    if (data.offerVarinc) frame.appendChild(el('div', null, el('h2', null, data.headerVarInc),
      el('div', null, data.varIncSettings.varIncExists ? data.varIncSettings.varIncLastModified : ''),
      GUI.button(data.headerVarInc, function () { GUI.action('editvarinc'); })));
    // the data set tables show the cases' status with this page's labels
    var status = { completed: data.completed, cancelled: data.cancelled };
    if (data.offerNativeData) frame.appendChild(el('div', null, el('h2', null, data.headerNativeData),
      GUI.button(data.headerNativeData, function () { showAgain('editnative', {}, status); }),
      GUI.button(data.headerNativeData + ' (' + data.numDeleted + ')', function () { showAgain('editdeletednative', {}, status); })));

    // the survey's database tables (a CSV each, or dropped), the interview addresses, the log files
    var rows = [];
    jQuery.each(data.dbTables || {}, function (db, tables) {
      tables.forEach(function (t) {
        rows.push([db, t, [GUI.button(data.csv, function () { again('exportdbtable', { db: db, tabname: t }); }),
          data.offerColmap ? GUI.button('\u2715', function () {
            if (window.confirm(data.deleteTableMsg + ': ' + t))
              GUI.action('droptable', { db: db, tabname: t }, { done: function (r) {
                showAgain('adminmenu', { exportdata: 'exportdata' }, null, { success: r.success, msg: String(r.data) });
              }});
          }) : null]]);
      });
    });
    if (rows.length) frame.appendChild(el('div', null, el('h2', null, data.txtDBContent), GUI.table(null, rows),
      GUI.button(data.txtReloadDBs, function () { again('adminmenu', { exportdata: 'exportdata' }); }),
      GUI.button(data.txtDBContent, function () { GUI.download('exportiaddresses'); })));
    if (data.logfiles && data.logfiles.length) frame.appendChild(el('div', null, el('h2', null, data.txtLogfiles), data.logfiles.map(function (f) {
      return GUI.button(f, function () { again('exportlogfile', { logfile: f }); });
    })));
  };

  /* editdata: the cases; each one viewed or started in a new window, edited, printed (screens or PDF), its info mail
     shown and sent, deleted; several deleted at once */
  GUI.views.editdata = function (data, frame) {
    var mail = el('div'), progress = el('div', { 'class': 'infomessage' }), status = { completed: data.completed, cancelled: data.cancelled };
    var reload = function (r) { showAgain('editnative', {}, status, r, data.txtDelete + ': ' + (r.deleted || [r.lfd]).join(' ')); };
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    frame.appendChild(caseTable(data, ['', ''], function (lfd, di) {
      return [el('input', { type: 'checkbox', name: 'cases', value: lfd }), [
        GUI.button(data.txtView, function () { window.open(GUI.url('startreadonly', { lfd: di.lfd })); }),
        GUI.button(data.txtStart, function () { window.open(GUI.url('revive', { lfd: di.lfd })); }),
        GUI.button(data.txtEdit, function () { GUI.action('editcase', { lfd: lfd }); }),
        data.offerPrint ? GUI.button(data.txtPrint, function () { GUI.download('printcase', { lfd: di.lfd }); }) : null,
        GUI.button('PDF', function () { GUI.download('printcasepdf', { lfd: di.lfd }); }),
        GUI.button(data.txtInfomail, function () {
          GUI.action('showinfomail', { lfd: lfd }, { done: function (m) {
            jQuery(mail).empty().append(el('div', null, el('h2', null, data.txtInfomail + ' ' + lfd), GUI.messages(m),
              m.success ? el('div', null, el('div', null, m.receiver), el('b', null, m.subject), el('div', { html: m.content }),
                GUI.button(data.txtInfomail, function () {
                  GUI.action('sendinfomail', { lfd: lfd, uuid: GUI.progress(progress) }, { done: function (s) { jQuery(mail).append(GUI.messages(s)); } });
                })) : null,
              GUI.button(data.txtClose, function () { jQuery(mail).empty(); })));
          }});
        }),
        GUI.button(data.txtDelete, function () {
          if (window.confirm(data.txtDeleteCase + ' ' + lfd + ': ' + data.txtDeleteCaseRequest)) GUI.action('deletecase', { lfd: lfd }, { done: reload });
        })]];
    }));
    frame.appendChild(el('div', null, GUI.button(data.txtMultiDelete, function () {
      var cases = jQuery(frame).find('input[name=cases]:checked').map(function () { return this.value; }).get();
      if (cases.length && window.confirm(data.txtMultiDeleteInfo + ': ' + cases.join(' ')))
        GUI.action('deletecases', { cases: cases.join(' '), uuid: GUI.progress(progress) }, { done: reload });
    })));
    frame.appendChild(progress);
    frame.appendChild(mail);
  };

  /* editcase: the variables of one case; a changed value is saved (savevariable) when the field is left */
  GUI.views.editcase = function (data, frame) {
    frame.appendChild(el('h2', null, data.mainHeader + ' ' + (data.lfd || '')));
    frame.appendChild(GUI.messages(data));
    frame.appendChild(GUI.table([data.txtVariable, data.txtContent, ''], jQuery.map(data.variables || {}, function (value, name) {
      var state = el('span');
      return [[name, data.editable ? el('input', { name: name, value: value, size: 40, onchange: function () {
        GUI.action('savevariable', { lfd: data.lfd, variable: name, newval: this.value }, { done: function (r) {
          jQuery(state).empty().append(r.success ? '\u2713' : el('span', { 'class': 'errormessage' }, r.msg));
        }});
      }}) : value, state]];
    })));
  };

  /* editdeleteddata: the deleted cases, each one recovered */
  GUI.views.editdeleteddata = function (data, frame) {
    var status = { completed: data.completed, cancelled: data.cancelled };
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    frame.appendChild(caseTable(data, [''], function (lfd) {
      return [GUI.button(data.txtRecover, function () {
        if (window.confirm(data.txtRecoverCase + ' ' + lfd + ': ' + data.txtRecoverCaseRequest))
          GUI.action('recovercase', { lfd: lfd }, { done: function (r) { showAgain('editdeletednative', {}, status, r, data.txtRecover + ': ' + lfd); } });
      })];
    }));
  };

  /* editcolmap: the column map; rebuilt from the script, downloaded, or replaced by an uploaded file */
  GUI.views.editcolmap = function (data, frame) {
    var progress = el('div', { 'class': 'infomessage' }), file = el('input', { type: 'file', name: 'file-0' });
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    if (data.triggerDownload) frame.appendChild(el('div', { 'class': 'infomessage' }, data.startingDownloadMsg));
    frame.appendChild(el('div', null, data.filename));
    frame.appendChild(lines(data.colmap, data.colmapMissing));
    frame.appendChild(el('div', null,
      GUI.button(data.buttonRebuild, function () { GUI.action('rebuildcolmap', { uuid: GUI.progress(progress) }); }),
      GUI.button(data.buttonDownload, function () { GUI.action('downloadcolmap'); })));
    frame.appendChild(el('div', null, el('h2', null, data.fileUploadMsg), el('label', null, data.txt_select_file, ' ', file), ' ',
      GUI.button(data.buttonUpload, function () {
        var f = chosenFile(file, progress, data.selectFileMsg);
        if (!f) return;
        jQuery(progress).text(data.uploadingFile);
        GUI.action('uploadcolmap', { uuid: GUI.progress(progress) }, { files: { 'file-0': f } });
      })));
    frame.appendChild(progress);
  };

  /* editvarinc: the variable list; rebuilt with its settings (the rebuild's answer carries default settings, so the
     stored ones are asked for again), downloaded. No handler takes a var.inc upload: the upload button stays as the
     page gives it, without an action */
  GUI.views.editvarinc = function (data, frame) {
    var s = data.varIncSettings;
    frame.appendChild(el('h2', null, data.mainHeader));
    frame.appendChild(GUI.messages(data));
    if (data.triggerDownload) frame.appendChild(el('div', { 'class': 'infomessage' }, data.startingDownloadMsg));
    frame.appendChild(el('div', null, data.filename + (s.varIncExists ? ' ' + s.varIncLastModified : '')));
    frame.appendChild(lines(data.varinc, data.varincMissing));
    var form = el('div', null, el('h2', null, s.txtSettings),
      el('label', null, s.txtType, ' ', GUI.select('type', s.types, s.type)), ' ',
      el('label', null, s.txtLanguage, ' ', GUI.select('lrsfile', s.lrsFiles, s.languageRessourceFile || s.lrsLabel)), el('br'),
      check('write_comments', s.txtWriteComments, s.writeComments), check('delete_html', s.txtRemoveHTML, s.deleteHTML),
      s.txtSpssExcludes + ': ', check('spssExcludeDicho', s.txtDichotomous, s.spssExcludeDicho), check('spssExcludeMulti', s.txtMultiples, s.spssExcludeMulti),
      el('br'), GUI.button(data.buttonRebuild, function () {
        GUI.action('rebuildvarinc', GUI.values(form), { done: function (r) {
          GUI.action('editvarinc', {}, { done: function (page) {
            page.infoMessage = r.infoMessage;
            page.infoCss = r.infoCss;
            GUI.show(page, true);
          }});
        }});
      }));
    frame.appendChild(form);
    frame.appendChild(el('div', null, GUI.button(data.buttonDownload, function () { GUI.action('downloadvarinc'); }),
      el('button', { type: 'button', 'class': 'menu_button_inactive', disabled: true }, data.buttonUpload)));
  };
})();


/* ---------- translation: translationmain, translation, translationssaved, editnativelang ---------- */
/* helpers of the translation views: language select options, the check of a translation, the open translation view */
GUI.translation = {
  /* the languages of a map code -> name as select options, by name */
  options: function (names, codes) {
    return (codes || Object.keys(names)).slice().sort(function (a, b) { return String(names[a] || a).localeCompare(names[b] || b); })
      .map(function (l) { return [l, (names[l] || l) + ' (' + l + ')']; });
  },
  /* the page's messages for what a translation lacks against its native text: text, placeholders, HTML tags */
  check: function (native, target, data) {
    var errs = target ? [] : [data.txtErrLangTarget];
    [[/@input/gi, 'txtErrLangInput'], [/@insert\([^)]*\)/gi, 'txtErrLangInsert'], [/<\/?[a-z][a-z0-9]*/gi, 'txtErrLangHtml'],
      [/@open/gi, 'txtErrLangOpenFeatureText'], [/@slider_sum/gi, 'txtErrLangSliderSum'], [/@slider_rest\([^)]*\)/gi, 'txtErrLangSliderRest']]
      .forEach(function (c) {
        var list = function (s) { return (s.match(c[0]) || []).map(function (m) { return m.toLowerCase(); }).sort().join(); };
        if (list(native) !== list(target)) errs.push(data[c[1]]);
      });
    return errs;
  },
  /* the translation view shown last: language, rows by key, its element and its message area */
  view: null
};

/* translation overview: native language, the active languages with their actions, add language, import, language
   switches, translators */
GUI.views.translationmain = function (data, frame) {
  var names = data.allLanguages || {}, langs = Object.keys(data.languages || {}).sort(), admin = !data.isTranslator;
  var name = function (l) { return (names[l] || l) + ' (' + l + ')'; };
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  if (!data.showMenu) return;
  if (admin)
    frame.appendChild(GUI.el('p', null, data.txtNativeLanguage + ': ' + (data.nativeLanguage ? name(data.nativeLanguage) : '-'),
      data.nativeLangLastModified ? ' (' + data.txtModified + ' ' + data.nativeLangLastModified + ') ' : ' ',
      GUI.button(data.txtNativeLanguage, function () { GUI.action('editnativelang'); })));
  frame.appendChild(GUI.el('h2', null, data.txtActiveLanguages));
  frame.appendChild(GUI.table(admin ? [data.txtLanguage, data.txtModified, data.txtLrsFile, data.txtAssignedUsers, ''] : [data.txtLanguage],
    langs.map(function (l) {
      var go = GUI.button(name(l), function () { GUI.action('dotranslation', { language: l }); });
      return !admin ? [go] : [go, (data.languageLastModified || {})[l] || '', (data.lrsLastModified || {})[l] || '', data.languages[l].join(', '), [
        GUI.button(data.txtSaveLrs, function () { GUI.action('lang2lrs', { language: l }); }),
        GUI.button(data.txtExport, function () { GUI.download('translation2lrs', { language: l }); }),
        GUI.button(data.txtDelete, function () {
          if (window.confirm(data.deleteLangMsg + ' [' + l + ']\n' + data.txtConfirm)) GUI.action('deletetranslation', { language: l });
        })]];
    })));
  if (!admin) return;
  var add = GUI.field(data.txtChooseLang, GUI.select('language', GUI.translation.options(names)));
  frame.appendChild(GUI.el('h2', null, data.txtAddLanguage));
  frame.appendChild(GUI.el('div', null, add, GUI.button(data.txtAddLanguage, function () { GUI.action('addlanguage', GUI.values(add)); })));
  if (langs.length) {
    /* import into a language: an lrs/csv file (part file-0) or a language of another project in the database */
    var common = GUI.el('div', null, GUI.field(data.txtLanguage, GUI.select('language', GUI.translation.options(names, langs))),
      GUI.field(data.txtOverwriteAssigned, GUI.el('input', { type: 'checkbox', name: 'overwriteassigned', value: '1' })));
    var file = GUI.el('input', { type: 'file', name: 'file-0' }), state = GUI.el('div', { 'class': 'infomessage' });
    var db = GUI.el('div'), dbContents = data.dbContents || {}, projects = Object.keys(dbContents).sort();
    var dbLang = GUI.select('dbprojectlang', []), project = GUI.select('dbproject', projects);
    project.onchange = function () {
      jQuery(dbLang).empty().append(GUI.translation.options(names, dbContents[project.value] || []).map(function (o) {
        return GUI.el('option', { value: o[0] }, o[1]);
      }));
    };
    project.onchange();
    frame.appendChild(GUI.el('h2', null, data.txtImport));
    frame.appendChild(common);
    frame.appendChild(GUI.el('h2', null, data.txtFromFile));
    frame.appendChild(GUI.el('div', { 'class': 'qhelp' }, data.txtUTF8hint));
    frame.appendChild(GUI.el('div', null, GUI.field(data.txt_select_file, file), GUI.button(data.txtLrsImport, function () {
      if (!file.files.length) return window.alert(data.selectFileMsg);
      jQuery(state).text(data.uploadingFile);
      GUI.action('importtranslation', GUI.values(common), { files: { 'file-0': file.files[0] } });
    }), state));
    if (projects.length) {
      db.appendChild(GUI.field(data.txtAvailableStudies, project));
      db.appendChild(GUI.field(data.txtAvailableTranslations, dbLang));
      db.appendChild(GUI.field(data.txtImportStrategy, GUI.select('dbimportstrategy', data.importStrategy || [])));
      frame.appendChild(GUI.el('h2', null, data.txtFromDb));
      frame.appendChild(GUI.el('div', null, db, GUI.button(data.txtImport, function () {
        GUI.action('importtranslation', jQuery.extend(GUI.values(common), GUI.values(db)));
      })));
    }
  }
  /* language switches: one line "lrs-file switch-text" each */
  var switches = GUI.el('textarea', { name: 'switches', rows: 4, cols: 40 }, (data.htmlSwitch || []).filter(function (s) { return s.htmlSwitch; })
    .map(function (s) { return s.lrs + ' ' + s.htmlSwitch; }).join('\n'));
  frame.appendChild(GUI.el('h2', null, data.txtLanguageSwitch));
  frame.appendChild(GUI.el('div', { 'class': 'qhelp' }, data.txtLanguageSwitchInfo));
  frame.appendChild(GUI.table([data.txtLrsFile, data.txtModified], (data.htmlSwitch || []).map(function (s) { return [s.lrs, s.modified || '']; })));
  frame.appendChild(GUI.el('div', null, switches, ' ', GUI.button(data.txtSave, function () {
    GUI.action('setlanguageswitches', { switches: switches.value });
  })));
  /* translators of a language: the survey's users with the translator role */
  var ids = Object.keys(data.translators || {});
  if (langs.length && ids.length) {
    var tl = GUI.select('language', GUI.translation.options(names, langs)), users = GUI.el('div');
    tl.onchange = function () {
      jQuery(users).empty().append(ids.map(function (id) {
        return GUI.field(data.translators[id], GUI.el('input', { type: 'checkbox', name: 'users', value: id,
          checked: data.languages[tl.value].indexOf(data.translators[id]) >= 0 }));
      }));
    };
    tl.onchange();
    var tr = GUI.el('div', null, GUI.field(data.txtLanguage, tl), GUI.el('div', { 'class': 'qhelp' }, data.txtSelectTranslators), users);
    frame.appendChild(GUI.el('h2', null, data.txtAssignedUsers));
    frame.appendChild(GUI.el('div', null, tr, GUI.button(data.txtSave, function () { GUI.action('settranslators', GUI.values(tr)); })));
  }
};

/* one language's texts: per key the native text and its translation, a search filter and a save button per text; a
   translation is checked against its native text before it is sent, an unchanged outdated one is confirmed as current */
GUI.views.translation = function (data, frame) {
  var rows = {}, msgs = GUI.el('div', null, GUI.messages(data)), targets = data.targetTexts || {};
  var search = GUI.el('input', { type: 'text', oninput: function () {
    var q = search.value.toLowerCase();
    jQuery.each(rows, function (k, r) {
      r.tr.style.display = !q || (k + ' ' + r.native.text.text + ' ' + r.input.value).toLowerCase().indexOf(q) >= 0 ? '' : 'none';
    });
  } });
  var table = GUI.table(['', '', '', data.txtEarlierTranslations, ''], []);
  Object.keys(data.nativeTexts || {}).sort().forEach(function (key) {
    var r = rows[key] = { native: data.nativeTexts[key], input: GUI.el('textarea', { rows: 2, cols: 50 }), note: GUI.el('div'), earlier: GUI.el('td') };
    r.update = function (t) {
      r.target = t;
      r.input.value = t ? t.text : '';
      jQuery(r.earlier).text(t ? [t.latest1, t.latest2, t.latest3].filter(function (x) { return x; }).join(' | ') : '');
      r.outdated = !!t && Date.parse(r.native.text.modified) > Date.parse(t.modified);
      jQuery(r.note).empty().append(r.outdated ? GUI.el('div', { 'class': 'warningmessage' }, data.txtErrLangOutdated) : null);
    };
    r.update(targets[key]);
    r.tr = GUI.el('tr', null, GUI.el('td', null, key), GUI.el('td', null, r.native.text.text), GUI.el('td', null, r.input, r.note), r.earlier,
      GUI.el('td', null, GUI.button(data.txtLangCommit, function () {
        var text = jQuery.trim(r.input.value), params = { language: data.targetLanguage };
        if (r.outdated && r.target && text === r.target.text) params.timestamp = 1;
        else {
          var errs = GUI.translation.check(r.native.text.text, text, data);
          jQuery(r.note).empty().append(errs.map(function (e) { return GUI.el('div', { 'class': 'errormessage' }, e); }));
          if (errs.length) return;
          params.text = text;
        }
        GUI.action('savetranslation', params, { body: [key] });
      })));
    table.appendChild(r.tr);
  });
  var root = GUI.el('div', null, GUI.el('h2', null, data.mainHeader + (data.targetLanguage ? ' (' + data.targetLanguage + ')' : '')), msgs,
    GUI.field(data.txtSearch, search), table);
  GUI.translation.view = { language: data.targetLanguage, rows: rows, root: root, msgs: msgs };
  frame.appendChild(root);
};

/* the answer of a save: the translation view stays with its saved rows updated and the messages; native texts equal
   to a saved one that have no translation yet may take the same translation (auto) */
GUI.views.translationssaved = function (data, frame) {
  var v = GUI.translation.view, saved = data.translations || [], keys = saved.map(function (s) { return s.nativeText.key; });
  var done = keys.length ? GUI.el('div', { 'class': 'infomessage' }, (data.autotranslation ? data.txtAutoTranslationOfDuplicates : data.txtLangCommit) + ': ' + keys.join(', ')) : null;
  if (!v || v.language !== data.targetLanguage) {
    frame.appendChild(GUI.el('div', null, GUI.messages({ msg: data.msg, success: false }), done));
    return;
  }
  saved.forEach(function (s) { if (v.rows[s.nativeText.key]) v.rows[s.nativeText.key].update(s.targetText); });
  jQuery(v.msgs).empty().append(GUI.messages({ msg: data.msg, success: false }), done);
  frame.appendChild(v.root);
  if (data.autotranslation || data.timestampOnly || !saved.length || !saved[0].targetText) return;
  var dup = Object.keys(v.rows).filter(function (k) {
    return keys.indexOf(k) < 0 && !v.rows[k].target && v.rows[k].native.text.text === saved[0].nativeText.text.text;
  });
  if (dup.length && window.confirm(data.txtAutoTranslationOfDuplicates + ': ' + dup.join(', ')))
    GUI.action('savetranslation', { language: data.targetLanguage, text: saved[0].targetText.text, auto: 1 }, { body: dup });
};

/* the native language's texts: rebuilt from the script in a language, downloaded as an lrs file */
GUI.views.editnativelang = function (data, frame) {
  var texts = data.nativeTexts || [];
  var lang = GUI.select('language', GUI.translation.options(data.allLanguages || {}), texts.length ? texts[0].text.language : null);
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  if (data.triggerDownload) frame.appendChild(GUI.el('div', { 'class': 'infomessage' }, data.startingDownloadMsg));
  frame.appendChild(GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtChooseLang, ' ', lang), ' ',
    GUI.button(data.buttonRebuild, function () { GUI.action('rebuildnativelang', { language: lang.value }); }),
    texts.length ? GUI.button(data.buttonDownload, function () { GUI.action('downloadnativelang'); }) : null));
  frame.appendChild(texts.length ? GUI.table(null, texts.map(function (t) { return [t.key, t.text.text]; }))
    : GUI.el('div', { 'class': 'warningmessage' }, data.nativeLangMissing));
};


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
    GUI.action('changequota', jQuery.extend(GUI.values(form), { summary: data.fromSummary ? 'qsum' : '' }), { method: 'POST' });
  }));
};

/* gtc tables: a button per table type found, the tables open in a new window; the errors of the gtc run */
GUI.views.gtcselection = function (data, frame) {
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  frame.appendChild(GUI.el('div', null, data.results.map(function (type) {
    return GUI.button(type, function () { window.open(GUI.url('showgtctable', { tabletype: type })); });
  })));
};

/* server status: the running interviews (reloaded every 5 s while auto reload is on), freeze (its message, then this
   view again below it), observe (new window), memory and disk; for the admin the request and server log */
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
  frame.appendChild(GUI.button(data.txtFreeze, function () {
    GUI.action('freezeinterviews', GUI.values(cases), { method: 'POST' }).done(function () { GUI.views.serverstatus(data, GUI.frame()); });
  }));
  if (data.isAdmin) frame.appendChild(GUI.el('div', null,
    GUI.button(data.txtServerLog, function () {
      GUI.action('getserverlog', {}, { done: function (log) { GUI.show(jQuery.extend(log, { mainHeader: data.txtServerLog }), true); } });
    }),
    ' ', data.txtDownload, ': ',
    GUI.button(data.txtRequestLog, function () { GUI.download('downloadrequestlog'); }),
    GUI.button(data.txtServerLog, function () { GUI.download('downloadserverlog'); })));
  load();
};

/* the server log (from server status) or a survey log (from edit survey; its entries have case and screen): the
   entries, under the heading the page it came from passes (the log's download is on that page) */
GUI.views.serverlog = function (data, frame) {
  if (data.mainHeader) frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.table(null, (data.logs || []).map(function (l) {
    return l.survey ? [l.date, l.level, l.lfd, l.screen, l.entry] : [l.date, l.level, l.entry];
  })));
};

/* licence activation (the header's licence link): the prompt, or the result of the key sent, the licence when granted,
   and a key to send; the labels are the link's title and text (GUI.showLicensedIcon) */
GUI.views.licenseresult = function (data, frame) {
  var key = GUI.el('input', { name: 'key', size: 40 });
  frame.appendChild(GUI.messages(data));
  if (data.isSuccess) frame.appendChild(GUI.el('div', null, data.licensee, data.id ? ' (' + data.id + ')' : null, ' ', data.enddate));
  if (!data.isSuccess || data.isHasRightToLicense) frame.appendChild(GUI.el('div', { 'class': 'qfield' },
    GUI.el('label', null, data.title, ' ', key), ' ', GUI.button(data.linkText, function () {
      GUI.action('dolicense', { key: key.value }, { done: function (d) { GUI.show(jQuery.extend(d, { title: data.title, linkText: data.linkText }), true); } });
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

