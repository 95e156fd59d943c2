/*
 * Views of the admin page's JSON pages: GUI.show (qdot.js) calls GUI.views[page](data, frame) with the page's
 * JSON. Each view shows the page's heading, labels and data as plain fields and tables, inputs named as the
 * server's handler reads them, one button per follow-up action, and the page's messages.
 */

/* ---------- surveys: start interview, edit survey, new survey, user assignment, feedback, reporting setup, users ---------- */


/* ---------- IDs and data: showids, exportdata, editdata, editcase, editdeleteddata, editcolmap, editvarinc ---------- */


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
  var line = function (label, input) { return GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, label, ' ', input)); };
  frame.appendChild(GUI.el('h2', null, data.mainHeader));
  frame.appendChild(GUI.messages(data));
  if (!data.showMenu) return;
  if (admin)
    frame.appendChild(GUI.el('p', null, data.txtNativeLanguage + ': ' + (data.nativeLanguage ? name(data.nativeLanguage) : '-'),
      data.nativeLangLastModified ? ' (' + data.txtModified + ' ' + data.nativeLangLastModified + ') ' : ' ',
      GUI.button(data.txtNativeLanguage, function () { GUI.action('editnativelang'); })));
  frame.appendChild(GUI.el('h3', null, data.txtActiveLanguages));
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
  var add = line(data.txtChooseLang, GUI.select('language', GUI.translation.options(names)));
  frame.appendChild(GUI.el('h3', null, data.txtAddLanguage));
  frame.appendChild(GUI.el('div', null, add, GUI.button(data.txtAddLanguage, function () { GUI.action('addlanguage', GUI.values(add)); })));
  if (langs.length) {
    /* import into a language: an lrs/csv file (part file-0) or a language of another project in the database */
    var common = GUI.el('div', null, line(data.txtLanguage, GUI.select('language', GUI.translation.options(names, langs))),
      line(data.txtOverwriteAssigned, GUI.el('input', { type: 'checkbox', name: 'overwriteassigned', value: '1' })));
    var file = GUI.el('input', { type: 'file', name: 'file-0' }), state = GUI.el('div', { 'class': 'infomessage' });
    var db = GUI.el('div'), dbContents = data.dbContents || {}, projects = Object.keys(dbContents).sort();
    var dbLang = GUI.select('dbprojectlang', []), project = GUI.select('dbproject', projects);
    project.onchange = function () {
      jQuery(dbLang).empty().append(GUI.translation.options(names, dbContents[project.value] || []).map(function (o) {
        return GUI.el('option', { value: o[0] }, o[1]);
      }));
    };
    project.onchange();
    frame.appendChild(GUI.el('h3', null, data.txtImport));
    frame.appendChild(common);
    frame.appendChild(GUI.el('h4', null, data.txtFromFile));
    frame.appendChild(GUI.el('div', { 'class': 'qhelp' }, data.txtUTF8hint));
    frame.appendChild(GUI.el('div', null, line(data.txt_select_file, file), GUI.button(data.txtLrsImport, function () {
      if (!file.files.length) return window.alert(data.selectFileMsg);
      jQuery(state).text(data.uploadingFile);
      GUI.action('importtranslation', GUI.values(common), { files: { 'file-0': file.files[0] } });
    }), state));
    if (projects.length) {
      db.appendChild(line(data.txtAvailableStudies, project));
      db.appendChild(line(data.txtAvailableTranslations, dbLang));
      db.appendChild(line(data.txtImportStrategy, GUI.select('dbimportstrategy', data.importStrategy || [])));
      frame.appendChild(GUI.el('h4', null, data.txtFromDb));
      frame.appendChild(GUI.el('div', null, db, GUI.button(data.txtImport, function () {
        GUI.action('importtranslation', jQuery.extend(GUI.values(common), GUI.values(db)));
      })));
    }
  }
  /* language switches: one line "lrs-file switch-text" each */
  var switches = GUI.el('textarea', { name: 'switches', rows: 4, cols: 40 }, (data.htmlSwitch || []).filter(function (s) { return s.htmlSwitch; })
    .map(function (s) { return s.lrs + ' ' + s.htmlSwitch; }).join('\n'));
  frame.appendChild(GUI.el('h3', null, data.txtLanguageSwitch));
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
        return line(data.translators[id], GUI.el('input', { type: 'checkbox', name: 'users', value: id,
          checked: data.languages[tl.value].indexOf(data.translators[id]) >= 0 }));
      }));
    };
    tl.onchange();
    var tr = GUI.el('div', null, line(data.txtLanguage, tl), GUI.el('div', { 'class': 'qhelp' }, data.txtSelectTranslators), users);
    frame.appendChild(GUI.el('h3', null, data.txtAssignedUsers));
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
    GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, data.txtSearch, ' ', search)), table);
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

