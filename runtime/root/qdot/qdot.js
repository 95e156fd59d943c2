/*
 * Client functions that the survey server's pages call: interview forms (QDot.*) and the
 * administration pages (GUI.*, showInFrame, submitForm, ...). Plain browser code; jQuery is used
 * where the page has it.
 */

/* ---------- forms ---------- */

function getForm(name) {
  return document.forms[name];
}

/* sets a hidden field of a form, creating it when missing */
function setFormValue(form, name, value) {
  var field = form.elements[name];
  if (!field) {
    field = document.createElement('input');
    field.type = 'hidden';
    field.name = name;
    form.appendChild(field);
  }
  field.value = value;
  return field;
}

/* submits an interview form (answer by click) after the same checks as a button submit; in the
   Android app (its submit handler already ran preSubmit) the fields go to the bridge form-encoded, as
   its reader (RequestParams) decodes them, so an answer may hold & and = */
function submitForm(form) {
  if (window.Android) Android.processFormData(jQuery(form).serialize());
  else if (QDot.preSubmit()) form.submit();
}

/* sets the server action a form sends */
function changeFormAction(formName, action) {
  setFormValue(getForm(formName), 'action', action);
}

/* interview: ask the server (or the app) for the current screen in another language */
function changeLanguage(lang) {
  var form = getForm('test');
  setFormValue(form, 'action', 'changelang');
  setFormValue(form, 'file', lang);
  submitForm(form);
}

/*
 * administration: sends a form with the menu entry 'entry' (a parameter of that name) and shows
 * the answer in the content area below the menu (an HTML part, or a JSON page through its view).
 */
function showInFrame(formName, entry) {
  var form = getForm(formName);
  var field = entry ? setFormValue(form, entry, entry) : null;
  var upload = form.querySelector('input[type=file]') !== null;
  var data = upload ? new FormData(form) : jQuery(form).serialize();
  if (field) field.parentNode.removeChild(field);
  GUI.request(form.getAttribute('action') || 'SurveyServlet', upload ? 'POST' : (form.method || 'GET').toUpperCase(), data);
}

/* administration: reload the main menu for the survey chosen in the survey select */
function refreshAdmin() {
  var form = getForm('qmenu');
  window.location.href = 'SurveyServlet?action=admin&survey=' + encodeURIComponent(form.elements['survey'].value);
}

/* ---------- administration ---------- */

var GUI = {
  /* a link of a page shown in the frame: its answer is shown in the frame too, so the admin page stays */
  browse: function (url, method) {
    var i = url.indexOf('?');
    GUI.request(i < 0 ? url : url.substring(0, i), method || 'GET', i < 0 ? '' : url.substring(i + 1));
  },
  setHttpPost: function (formName) {
    getForm(formName).method = 'POST';
  },
  setHttpGet: function (formName) {
    getForm(formName).method = 'GET';
  },
  downloadFile: function (filename) {
    window.location.href = 'SurveyServlet?action=downloadfile&filename=' + encodeURIComponent(filename);
  },
  /* elements with a tttitle attribute show it as tooltip */
  insertTooltips: function () {
    var els = document.querySelectorAll('[tttitle]');
    for (var i = 0; i < els.length; i++) els[i].title = els[i].getAttribute('tttitle');
  },
  showLicensedIcon: function (mayLicense, licensed, info, title, linkText) {
    var head = document.querySelector('.qadmin-head');
    if (!head) return;
    var span = document.createElement('span');
    span.className = 'qlicense ' + (licensed ? 'licensed' : 'unlicensed');
    span.title = info || '';
    span.appendChild(document.createTextNode(' ' + title + ': ' + (licensed ? info : '-') + ' '));
    if (mayLicense && !licensed) {
      var a = document.createElement('a');
      a.href = '#';
      /* the result is shown in the frame (view licenseresult), labelled with this title and link text */
      a.onclick = function () {
        GUI.action('dolicense', {}, { done: function (data) { GUI.show(jQuery.extend(data, { title: title, linkText: linkText }), true); } });
        return false;
      };
      a.appendChild(document.createTextNode(linkText));
      span.appendChild(a);
    }
    head.appendChild(span);
  },
  /* user table: a click on a row selects its radio button */
  initUserTable: function () {
    var rows = document.querySelectorAll('table tr');
    for (var i = 0; i < rows.length; i++) {
      rows[i].onclick = function () {
        var r = this.querySelector('input[type=radio]');
        if (r) r.checked = true;
      };
    }
  },
  /* the Android device manager (config/gui/adbmanager.html, put into the frame): the message, the device's fields, the
     blockers, the surveys on the device and one button per action; each action answers with this page again */
  showAndroidDevice: function (device, message) {
    var d = device, frame = GUI.frame();
    var act = function (action, params) { return function () { GUI.action(action, params); }; };
    var state = function (on) { return GUI.el('input', { type: 'checkbox', disabled: true, checked: on }); };
    var two = function (label1, action1, label2, action2) { return [GUI.button(label1, act(action1)), GUI.button(label2, act(action2))]; };
    var media = function (a, v, p) { return [a, v, p].join('/'); };
    frame.appendChild(GUI.messages({ msg: message, error: d.errMsg }));
    if (d.noDevice) {
      frame.appendChild(GUI.el('h2', null, d.txtDeviceNotFound));
      return;
    }
    frame.appendChild(GUI.el('h2', null, d.txtDeviceConnected));
    frame.appendChild(GUI.table(null, [[d.txtDevicename, d.devicename], [d.txtOS, d.androidOS], [d.txtVersion, d.qVersion],
      [d.txtSerial, d.lfd], [d.txtLicenseEnd, d.licenseEnd],
      [d.txtOwnership, [state(d.deviceOwner), two(d.txtActivate, 'makeowner', d.txtDeactivate, 'clearowner')]]]));
    frame.appendChild(GUI.table(['', d.txtCurrentState, '', d.txtAutostart, ''], [
      [d.txtAppblock, state(d.runningAppblock), two(d.txtStart, 'startappblock', d.txtStop, 'stopappblock'),
        state(d.autostartAppblock), two(d.txtActivate, 'autostartappblockon', d.txtDeactivate, 'autostartappblockoff')],
      [d.txtNetblock, state(d.runningNetblock), two(d.txtStart, 'startnetblock', d.txtStop, 'stopnetblock'),
        state(d.autostartNetblock), two(d.txtActivate, 'autostartnetblockon', d.txtDeactivate, 'autostartnetblockoff')]]));
    frame.appendChild(GUI.el('h2', null, d.txtSurveysContained));
    var mediaHead = d.txtMediafiles + ' (' + d.txtAVP + ')';
    frame.appendChild(!d.surveyList || !d.surveyList.length ? GUI.el('p', null, d.txtNoSurveys)
      : GUI.table(['', d.txtCompleted, mediaHead, d.txtCancelled, mediaHead, d.txtInterviewer, ''], d.surveyList.map(function (s) {
        return [s.name + (s.title ? ' - ' + s.title : ''),
          [s.numCmpl + ' ', GUI.button(d.txtCompleted, act('androidadbimport', { survey: s.name, type: d.txtCompleted }))],
          media(s.numCmplAudio, s.numCmplVideo, s.numCmplPhoto),
          [s.numBrk + ' ', GUI.button(d.txtCancelled, act('androidadbimport', { survey: s.name, type: d.txtCancelled }))],
          media(s.numBrkAudio, s.numBrkVideo, s.numBrkPhoto),
          (s.assignedUser || []).join(', '),
          GUI.button('\u2715', act('androiddeletesurvey', { survey: s.name }))];
      })));
    var key = GUI.field(d.txtLicensingTitle, { name: 'key' });
    frame.appendChild(GUI.el('div', null, key, GUI.button(d.txtLicensing, function () { GUI.action('androidlicensing', GUI.values(key)); }),
      GUI.button(d.buttonReset, function () { if (confirm(d.buttonReset + '?')) GUI.action('ANDROIDAPPRESET'); })));
  },
  uploadsurvey: function () {
    var forms = document.forms;
    for (var i = 0; i < forms.length; i++) {
      if (forms[i].elements['target']) {
        /* the server's upload step (step 3) runs when the form carries a 'mode' */
        showInFrame(forms[i].name, 'mode');
        return;
      }
    }
  },
  scriptcheck: {
    refresh: function (survey) {
      // the check again, with the report's defines field (q-scriptcheck-defines), shown in the frame
      var defines = document.getElementById('q-scriptcheck-defines');
      GUI.action('checkskript2', { survey: survey, defines: defines ? defines.value : '' });
    }
  },
  menu: {
    dataexport: function () {
      showInFrame('qmenu', 'exportdata');
    },
    livetabs: function () {
      changeFormAction('qmenu', 'livetabs');
      showInFrame('qmenu', '');
      changeFormAction('qmenu', 'adminmenu');
    },
    tables: function () {
      changeFormAction('qmenu', 'gtctables');
      showInFrame('qmenu', '');
      changeFormAction('qmenu', 'adminmenu');
    },
    select: {
      ascending: true,
      /* sorts the survey select by name, alternating the direction */
      toggleSort: function () {
        var sel = document.querySelector('select.survey_select');
        if (!sel) return;
        var opts = Array.prototype.slice.call(sel.options);
        var up = GUI.menu.select.ascending;
        opts.sort(function (a, b) {
          return up ? a.value.localeCompare(b.value) : b.value.localeCompare(a.value);
        });
        for (var i = 0; i < opts.length; i++) sel.appendChild(opts[i]);
        GUI.menu.select.ascending = !up;
        if (window.jQuery && jQuery.fn.chosen) jQuery(sel).trigger('chosen:updated');
      }
    }
  }
};

/* ---------- administration: the frame and the views of the JSON pages (admin.js) ---------- */

/* the content area below the menu where the answers are shown, created when missing */
GUI.frame = function () {
  var frame = document.getElementById('qframe');
  if (!frame) {
    frame = document.createElement('div');
    frame.id = 'qframe';
    frame.className = 'qframe';
    (document.getElementById('qcontent') || document.body).appendChild(frame);
  }
  return frame;
};

/* the survey chosen in the main menu */
GUI.survey = function () {
  var form = getForm('qmenu');
  return form && form.elements['survey'] ? form.elements['survey'].value : '';
};

/* sends a request and shows its answer in the frame; done (optional) gets a JSON answer instead */
GUI.request = function (url, type, data, done, contentType) {
  var upload = window.FormData && data instanceof FormData;
  return jQuery.ajax({
    url: url || 'SurveyServlet',
    type: type || 'GET',
    data: data,
    processData: !upload,
    contentType: upload ? false : (contentType || 'application/x-www-form-urlencoded; charset=UTF-8'),
    dataType: 'text'
  }).done(function (text, status, xhr) {
    var json = (xhr.getResponseHeader('Content-Type') || '').indexOf('json') >= 0 || /^\s*[\[{]/.test(text);
    if (json && done) {
      try { text = JSON.parse(text); } catch (e) { }
      done(text);
    }
    else GUI.show(text, json);
  }).fail(function (xhr) {
    var frame = GUI.frame();
    frame.innerHTML = '';
    frame.appendChild(document.createTextNode(xhr.status + ' ' + xhr.statusText));
  });
};

/*
 * sends the action with its parameters (an object; survey defaults to the menu's survey) and shows the
 * answer; opts: method, files (name -> File, sent as multipart), body (a JSON value sent as the request
 * body, the parameters go in the address then), done (gets the JSON answer instead of the frame), view
 * (the view that shows a JSON answer without a "page" field)
 */
GUI.action = function (action, params, opts) {
  opts = opts || {};
  if (opts.view && !opts.done) opts.done = function (data) { GUI.show(data, true, opts.view); };
  var p = jQuery.extend({ action: action, survey: GUI.survey() }, params);
  if (opts.files) {
    var data = new FormData();
    jQuery.each(p, function (k, v) { jQuery.each(jQuery.isArray(v) ? v : [v], function (i, x) { data.append(k, x); }); });
    jQuery.each(opts.files, function (k, f) { if (f) data.append(k, f, f.name); });
    return GUI.request('SurveyServlet', 'POST', data, opts.done);
  }
  if (opts.body !== undefined)
    return GUI.request('SurveyServlet?' + jQuery.param(p, true), 'POST', JSON.stringify(opts.body), opts.done, 'application/json; charset=UTF-8');
  return GUI.request('SurveyServlet', opts.method || 'GET', jQuery.param(p, true), opts.done);
};

/* the address of an action, for downloads and pages that open in a new window */
GUI.url = function (action, params) {
  return 'SurveyServlet?' + jQuery.param(jQuery.extend({ action: action, survey: GUI.survey() }, params), true);
};

/* a download: the browser saves the answer, the page stays */
GUI.download = function (action, params) {
  window.location.href = GUI.url(action, params);
};

/* shows an answer in the frame: a JSON page through its view (or the one named), then its prepared download, if
   any; HTML as it is */
GUI.show = function (text, json, view) {
  var frame = GUI.frame(), data = text;
  if (json && typeof text === 'string') {
    try { data = JSON.parse(text); } catch (e) { json = false; }
  }
  frame.innerHTML = '';
  if (!json) {
    jQuery(frame).html(text);
    return;
  }
  (data && GUI.views[view || data.page] || GUI.views.plain)(data, frame);
  if (data && data.triggerDownload && data.downloadTmpFile) GUI.downloadFile(data.downloadTmpFile);
};

/* builds an element: attributes (functions become handlers, 'html' the inner HTML), then the children
   (strings become text, arrays are flattened, null is left out) */
GUI.el = function (tag, attrs) {
  var e = document.createElement(tag);
  jQuery.each(attrs || {}, function (k, v) {
    if (v === null || v === undefined || v === false) return;
    if (typeof v === 'function') e[k] = v;
    else if (k === 'html') e.innerHTML = v;
    else if (k === 'value') e.value = v;
    else if (k === 'checked') e.checked = true;
    else e.setAttribute(k, v === true ? k : v);
  });
  (function add(list) {
    for (var i = 0; i < list.length; i++) {
      var c = list[i];
      if (c === null || c === undefined || c === false) continue;
      if (jQuery.isArray(c)) add(c);
      else e.appendChild(typeof c === 'object' ? c : document.createTextNode(String(c)));
    }
  })(Array.prototype.slice.call(arguments, 2));
  return e;
};

/* a button that runs onclick */
GUI.button = function (label, onclick) {
  return GUI.el('button', { type: 'button', 'class': 'menu_button', onclick: onclick }, label);
};

/* a table: a row of headings (may be null), then the rows (arrays of cells: text or elements) */
GUI.table = function (headings, rows) {
  return GUI.el('table', { 'class': 'qtable' },
    headings ? GUI.el('tr', null, headings.map(function (h) { return GUI.el('th', null, h); })) : null,
    rows.map(function (r) { return GUI.el('tr', null, r.map(function (c) { return GUI.el('td', null, c); })); }));
};

/* a labelled input; attrs are the input's (name, type, value, ...), or a ready element (a select, ...) */
GUI.field = function (label, attrs) {
  return GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, label, ' ', attrs.nodeType ? attrs : GUI.el('input', attrs)));
};

/* a select of options (values, or [value, text] pairs) */
GUI.select = function (name, options, selected) {
  return GUI.el('select', { name: name }, options.map(function (o) {
    var v = jQuery.isArray(o) ? o[0] : o;
    return GUI.el('option', { value: v, selected: v == selected }, jQuery.isArray(o) ? o[1] : o);
  }));
};

/* the values of the named inputs in an element, as parameters (checkboxes only when checked) */
GUI.values = function (el) {
  var p = {};
  jQuery(el).find('input[name], select[name], textarea[name]').each(function () {
    if ((this.type === 'checkbox' || this.type === 'radio') && !this.checked) return;
    if (this.type === 'file' || this.type === 'button') return;
    var v = jQuery(this).val();
    if (v === null) return;
    if (p[this.name] === undefined) p[this.name] = v;
    else p[this.name] = [].concat(p[this.name], v);
  });
  return p;
};

/* the page's messages: msg (by success), infoMessage (infoCss), error lines (errLog, err, log, error) */
GUI.messages = function (data) {
  var list = [];
  if (data.msg) list.push(GUI.el('div', { 'class': data.success === false || data.isSuccess === false ? 'errormessage' : 'infomessage', html: data.msg }));
  if (data.infoMessage) list.push(GUI.el('div', { 'class': data.infoCss || 'infomessage', html: data.infoMessage }));
  if (data.error) list.push(GUI.el('div', { 'class': 'errormessage', html: data.error }));
  jQuery.each([data.errLog, data.err, data.log], function (i, lines) {
    if (jQuery.isArray(lines)) lines.forEach(function (l) { list.push(GUI.el('div', { 'class': 'errormessage', html: l })); });
  });
  return GUI.el('div', { 'class': 'qmessages' }, list);
};

/* a progress line for a long action: returns the uuid to send with it and polls action=progress until finished */
GUI.progress = function (el) {
  var uuid = 'p' + new Date().getTime() + Math.floor(Math.random() * 1000);
  var poll = function () {
    jQuery.getJSON('SurveyServlet', { action: 'progress', uuid: uuid }, function (p) {
      jQuery(el).text((p.message || '') + (p.percent >= 0 ? ' ' + p.percent + '%' : ''));
      if (!p.finished) setTimeout(poll, 500);
    });
  };
  setTimeout(poll, 300);
  return uuid;
};

/* the view of each JSON page, by its "page" field (admin.js); plain shows any other JSON answer */
GUI.views = {
  plain: function (data, frame) {
    if (data && typeof data === 'object' && (data.msg || data.log || data.err)) frame.appendChild(GUI.messages(data));
    if (data && typeof data === 'object' && data.success !== undefined && data.data !== undefined)
      frame.appendChild(GUI.el('div', { 'class': data.success ? 'infomessage' : 'errormessage' }, typeof data.data === 'object' ? JSON.stringify(data.data) : String(data.data)));
    else if (!data || typeof data !== 'object' || !(data.msg || data.log || data.err))
      frame.appendChild(GUI.el('pre', null, typeof data === 'string' ? data : JSON.stringify(data, null, 2)));
  },
  /* the error page: every line */
  error: function (data, frame) {
    frame.appendChild(GUI.messages({ log: data.log }));
  }
};

/* jQuery plugin stand-in when the chosen library is not loaded: keeps the plain select */
if (window.jQuery && !jQuery.fn.chosen) {
  jQuery.fn.chosen = function () { return this; };
}

/* ---------- interview ---------- */

var QDot = {
  submitted: false,

  /* called by every interview form on submit: blocks a second submit of the same page */
  preSubmit: function () {
    if (QDot.submitted) return false;
    QDot.submitted = true;
    var off = document.getElementById('yOffset');
    if (off) off.value = window.pageYOffset;
    return true;
  },

  /* builds the password form for a protected ID and sends the start request again with it */
  createPasswordForm: function (data, target) {
    var form = document.createElement('form');
    form.method = 'POST';
    form.action = 'SurveyServlet';
    for (var k in data.params) {
      if (data.params.hasOwnProperty(k)) setFormValue(form, k, data.params[k]);
    }
    var p = document.createElement('p');
    p.className = data.badPassword ? 'qerror' : '';
    p.appendChild(document.createTextNode(data.msg));
    form.appendChild(p);
    var pw = document.createElement('input');
    pw.type = 'password';
    pw.name = data.passwordField;
    form.appendChild(pw);
    var b = document.createElement('input');
    b.type = 'submit';
    b.value = data.button;
    form.appendChild(b);
    (target && target.get ? target.get(0) : document.body).appendChild(form);
  },

  /* co-browsing view: the page only shows; nothing is sent */
  coBrowseInit: function () {
    var forms = document.forms;
    for (var i = 0; i < forms.length; i++) forms[i].onsubmit = function () { return false; };
  },

  keyboard: {
    /* Enter moves to the next field; in the last field it submits */
    activate: function () {
      var form = getForm('test');
      if (!form) return;
      form.addEventListener('keydown', function (e) {
        if (e.keyCode !== 13 || e.target.tagName === 'TEXTAREA') return;
        var fields = Array.prototype.filter.call(form.elements, function (f) {
          return f.type !== 'hidden' && !f.disabled;
        });
        var i = fields.indexOf(e.target);
        if (i >= 0 && i < fields.length - 1) {
          e.preventDefault();
          fields[i + 1].focus();
        }
      });
    }
  },

  /* feedback button: a small form (the holder's title, send and cancel texts) that posts the respondent's remark
     with a screenshot of the page (html2canvas; its data URL as the part file-0) to action=feedback */
  feedback: {
    init: function () {
      var holder = document.getElementById('gess-q-feedback-button');
      var form = getForm('test');
      if (!holder || !form) return;
      var link = document.createElement('a');
      link.href = '#';
      link.className = 'qfeedback';
      link.appendChild(document.createTextNode(holder.getAttribute('title')));
      var text = GUI.el('textarea', { name: 'qfeedbackmsg' }), answer = GUI.el('div'), box;
      var send = GUI.button(holder.getAttribute('send'), function () {
        if (!text.value) return;
        box.style.display = 'none';
        html2canvas(document.body).then(function (canvas) {
          var data = new FormData();
          data.append('action', 'feedback');
          data.append('survey', form.elements['survey'].value);
          data.append('lfd', form.elements['lfd'].value);
          data.append('screen', form.elements['qname'].value);
          data.append('resolution', screen.width + 'x' + screen.height);
          data.append('msg', text.value);
          data.append('file-0', new Blob([canvas.toDataURL('image/png')], { type: 'text/plain' }), 'screenshot.txt');
          box.style.display = '';
          jQuery.ajax({ url: 'SurveyServlet', type: 'POST', data: data, processData: false, contentType: false, dataType: 'json' })
            .done(function (res) {
              answer.textContent = res.msg;
              if (res.success) text.value = '';
            });
        });
      });
      box = GUI.el('div', { style: 'display: none' }, text, send,
        GUI.button(holder.getAttribute('cancel'), function () { box.style.display = 'none'; }), answer);
      link.onclick = function () {
        answer.textContent = '';
        box.style.display = '';
        text.focus();
        return false;
      };
      holder.appendChild(link);
      holder.appendChild(box);
    }
  },

  /* change log: notes which fields the respondent changed (sent with the form) */
  logger: {
    changeLogger: {
      start: function () {
        var form = getForm('test');
        if (!form) return;
        var changed = setFormValue(form, '_changelog', '');
        form.addEventListener('change', function (e) {
          if (e.target.name && changed.value.split(',').indexOf(e.target.name) < 0)
            changed.value = changed.value ? changed.value + ',' + e.target.name : e.target.name;
        });
      }
    }
  },

  /* file upload question: a file field <name>f next to the hidden text field <name>o */
  fileupload: {
    maxSizes: {},
    txtFileViolation: {},
    extensions: {},
    create: function (name) {
      var make = function () {
        var form = getForm('test');
        if (!form || form.elements[name + 'f']) return;
        var input = document.createElement('input');
        input.type = 'file';
        input.name = name + 'f';
        if (QDot.fileupload.extensions[name]) input.accept = QDot.fileupload.extensions[name];
        input.onchange = function () {
          var f = input.files && input.files[0];
          var max = QDot.fileupload.maxSizes[name];
          var ext = QDot.fileupload.extensions[name];
          var bad = f && ((max && f.size > max * 1024) ||
            (ext && ext.split(',').indexOf(f.name.substring(f.name.lastIndexOf('.')).toLowerCase()) < 0));
          if (bad) {
            window.alert(QDot.fileupload.txtFileViolation[name]);
            input.value = '';
          }
        };
        var text = form.elements[name + 'o'];
        if (text && text.parentNode) text.parentNode.insertBefore(input, text.nextSibling);
        else form.appendChild(input);
        if (window.Android && text) QDot.fileupload.inApp(name, input, text);
      };
      if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', make);
      else make();
    }
  },

  /* datalist lookup for a numeric field: suggestions from action=readfromdatalist */
  dbSel: {
    request: {},
    allowDuplicates: false,
    matchFromLineStart: false,
    txtInput: '',
    txtChoice: '',
    txtNoResult: '',
    createSimple: function (qname) {
      QDot.dbSel.create(qname);
    },
    create: function (qname) {
      var form = getForm('test');
      if (!form || !window.jQuery || !jQuery.fn.autocomplete) return;
      if (QDot.dbSel.request.minInput === undefined) QDot.dbSel.request.minInput = 1;
      jQuery(form).find('input[name^="' + qname + '"]').autocomplete({
        minLength: QDot.dbSel.request.minInput,
        source: function (req, resp) {
          var q = {
            action: 'readfromdatalist',
            survey: QDot.dbSel.request.survey,
            name: QDot.dbSel.request.list,
            param: QDot.dbSel.request.param,
            input: req.term
          };
          if (QDot.dbSel.matchFromLineStart) q.matchFromLineStart = 'yes';
          jQuery.getJSON('SurveyServlet', q, function (list) {
            resp(jQuery.map(list, function (e) {
              var t = e.text !== undefined ? e.text : (e.label !== undefined ? e.label : String(e));
              return { label: e.label !== undefined ? e.label : t, value: t };
            }));
          }).fail(function () { resp([]); });
        }
      });
    }
  },

  /* open labels of the graphical single and multi questions: typing into a label's open field presses that label's
     button (the button cell is named as the open field's cell), as a click does, unless it is checked */
  openlabels: {
    init: function (qname, type) {
      var form = getForm('test');
      if (!form) return;
      var fields = form.querySelectorAll('input[type=text][name^="' + qname + '"], textarea[name^="' + qname + '"]');
      for (var i = 0; i < fields.length; i++) {
        fields[i].addEventListener('input', function () {
          var td = this.closest('td');
          var cell = td && form.querySelector('td.qbuttoncell[name="' + td.getAttribute('name') + '"]');
          if (cell && this.value && !cell.querySelector('img[checked]')) jQuery(cell).trigger('mousedown').trigger('mouseup');
        });
      }
    },
    /* a graphical label button was pressed (the event being handled): its open field takes the focus, after the
       event, as the browser's own focus on mousedown would take it away */
    onButton: function (qname, type) {
      var td = window.event && window.event.target.closest('td');
      var f = td && getForm('test').querySelector('td.qopencell[name="' + td.getAttribute('name') + '"] .qlabelopen');
      if (f) setTimeout(function () { f.focus(); });
    }
  },

  buttons: {
    /* the graphical questions' button images by question name and label code (set by their page scripts) */
    checked: {},
    unchecked: {},
    inactive: {},
    /* a button with this class keeps its state */
    cssDeactivated: 'qbuttondeactivated',
    /* image button states are preloaded */
    createImage: function (src) {
      var img = new Image();
      img.src = src;
      return img;
    }
  }
};

/* keyboard input helpers named by the generated page settings */
var keyboard = {
  autoComplete: false,
  autoFocus: false,
  autoCheck: false,
  setAutoComplete: function (v) { keyboard.autoComplete = v; },
  setAutoFocus: function (v) { keyboard.autoFocus = v; },
  setAutoCheck: function (v) { keyboard.autoCheck = v; },
  questions: [],
  /* a question that takes keyboard input (ki_active): in the graphical single and multi questions a typed
     digit presses the button of the label with that code, as a click does */
  addQId: function (id, type) {
    if (!keyboard.questions.length) {
      document.addEventListener('keydown', function (e) {
        if (!/^[0-9]$/.test(e.key) || /^(INPUT|TEXTAREA|SELECT)$/.test(e.target.tagName)) return;
        keyboard.questions.forEach(function (q) {
          if (q.type === 'gsingleq' || q.type === 'gmultiq')
            jQuery('.' + q.id + '.qbuttoncell[name="id_' + q.id + e.key + '"]').first().trigger('mousedown').trigger('mouseup');
        });
      });
    }
    keyboard.questions.push({ id: id, type: type });
  },
  handleKeyBoardActivation: function () {
    QDot.keyboard.activate();
    if (keyboard.autoFocus) {
      var form = getForm('test');
      var first = form && form.querySelector('input[type=text], input[type=number], textarea');
      if (first) first.focus();
    }
  }
};

/* ---------- question types ---------- */

/* the graphical questions of a page count themselves in n and note in minValuesReached[their number] whether
   their least number of answers is given; the continue button is usable only when every one is */
var n = 0;
var minValuesReached = [];

function handleContinueButton() {
  var b = document.getElementById('continuebutton');
  if (b) b.disabled = minValuesReached.indexOf(false) >= 0;
}

/* a label's preview image (button_preview) shown beside the mouse, and hidden again */
function mouseOverPreview(ev, src) {
  var layer = document.getElementById('mouseOverLayer');
  if (!layer) {
    layer = document.createElement('div');
    layer.id = 'mouseOverLayer';
    layer.style.position = 'absolute';
    layer.appendChild(document.createElement('img'));
    document.body.appendChild(layer);
  }
  layer.firstChild.src = src;
  layer.style.left = (ev.pageX + 10) + 'px';
  layer.style.top = (ev.pageY + 10) + 'px';
  layer.style.display = '';
}

function mouseOutPreview(id) {
  var layer = document.getElementById(id);
  if (layer) layer.style.display = 'none';
}

/* numeric question (numqclass gnumq), built where its script stands: title and help texts, one input <q>_<code>n a
   value label (its left and right text, an open field <q>.<code>.open at @open, a no-answer button that writes
   the format's no-answer value), text rows, and a new column at each split */
var gNumQ = {
  create: function (c) {
    var here = document.currentScript, columns = GUI.el('tr'), column, count = 0;
    var split = function () {
      column = GUI.el('table');
      columns.appendChild(GUI.el('td', null, column));
    };
    var block = function (html, cls) {
      return html ? GUI.el('div', { 'class': cls, html: html }) : null;
    };
    var text = function (l, s) {
      var parts = (s || '').split('@open'), td = GUI.el('td', { html: parts[0] });
      if (l.hasOpen && parts.length > 1) {
        var attrs = { name: c.qname + '.' + l.labelcode + '.open', value: l.openText || '' };
        td.appendChild(l.labelOpenRows > 1 ? GUI.el('textarea', jQuery.extend(attrs, { rows: l.labelOpenRows, cols: l.labelOpenCols }))
          : GUI.el('input', jQuery.extend(attrs, { type: 'text', size: l.labelOpenCols })));
        td.appendChild(GUI.el('span', { html: parts.slice(1).join('@open') }));
      }
      return td;
    };
    split();
    c.labels.forEach(function (l) {
      if (l.split) return split();
      var row;
      if (l.text) row = GUI.el('tr', null, GUI.el('td', { colspan: 4, html: l.labels[0] }));
      else {
        var input = GUI.el('input', { type: l.inpType, name: l.name, size: l.size, value: l.value, 'class': l.hasError ? 'numinput numerror' : 'numinput' });
        row = GUI.el('tr', { 'class': 'numqrow' }, text(l, l.labels[0]), GUI.el('td', null, input), text(l, l.labels[1]));
        if (l.hasAbstention) {
          var na = String(l.naVal), img = GUI.el('img');
          var show = function () {
            input.readOnly = input.value === na;
            img.src = input.readOnly ? (c.unspecifiedChecked || './media/buttonChecked.svg') : (c.unspecifiedUnchecked || './media/buttonUnChecked.svg');
          };
          show();
          row.appendChild(GUI.el('td', { 'class': 'qbuttoncell', onclick: function () {
            input.value = input.readOnly ? '' : na;
            show();
          } }, img, ' ', GUI.el('span', { html: c.noAnswerLabel })));
        }
      }
      if (c.rowClasses > 0) row.className += ' qrowclass' + (count++ % c.rowClasses + 1);
      column.appendChild(row);
    });
    here.parentNode.insertBefore(GUI.el('div', null, block(c.m_preHelptext, 'qprehelptext qhelptext'),
      block(c.m_preInterviewerHelptext, 'qpreinterviewerhelptext qhelptext'), block(c.qtitle, 'qtitle'),
      GUI.el('table', { 'class': 'numqtable' }, columns),
      block(c.m_postHelptext, 'qposthelptext qhelptext'), block(c.m_postInterviewerHelptext, 'qpostinterviewerhelptext qhelptext')), here);
  }
};

/*
 * decision lab (multiqclass decisionlab), built where its script stands: the features in rows (layout: features a
 * row), each with its button (openFeatureText) while it is closed; at most maxClicks are opened. A feature opened
 * before comes with its characteristics, of which one is chosen; a finished one shows its result. Each opened
 * feature and chosen characteristic fills <q>_<code>m with its place in the order of the clicks, as the server
 * reads them.
 */
var qDecisionLab = {
  maxClicks: 0,
  layout: null,
  create: function (features) {
    var here = document.currentScript, form = getForm('test');
    var max = qDecisionLab.maxClicks, layout = qDecisionLab.layout || [features.length];
    var clicks = 0, opened = 0, buttons = [];
    qDecisionLab.maxClicks = 0;
    qDecisionLab.layout = null;
    var field = function (q, code, position) {
      setFormValue(form, q + '_' + code + 'm', position + 1);
      clicks = Math.max(clicks, position + 1);
    };
    var result = function (box, ch) {
      box.appendChild(GUI.el('div', { 'class': 'qdlresult', html: ch.labelText }));
    };
    var cells = features.map(function (f) {
      var box = GUI.el('td', { 'class': 'qdlfeature' }, GUI.el('div', { 'class': 'qdltitle', html: f.labelText }));
      if (f.checked) {
        opened++;
        field(f.qName, f.labelValue, f.position);
      }
      if (f.finished) {
        field(f.qName, f.result.labelValue, f.result.position);
        result(box, f.result);
      } else if (f.checked) {
        f.characteristics.forEach(function (ch) {
          box.appendChild(GUI.button(ch.labelText, function () {
            field(f.qName, ch.labelValue, clicks);
            jQuery(box).find('button').remove();
            result(box, ch);
          }));
        });
      } else {
        var b = GUI.button(f.openFeatureText, function () {
          field(f.qName, f.labelValue, clicks);
          opened++;
          b.parentNode.removeChild(b);
          buttons.splice(buttons.indexOf(b), 1);
          if (max && opened >= max) buttons.forEach(function (o) { o.disabled = true; });
        });
        buttons.push(b);
        box.appendChild(b);
      }
      return box;
    });
    if (max && opened >= max) buttons.forEach(function (o) { o.disabled = true; });
    var table = GUI.el('table', { 'class': 'qdecisionlab' });
    layout.forEach(function (count) {
      table.appendChild(GUI.el('tr', null, cells.splice(0, count)));
    });
    here.parentNode.insertBefore(table, here);
  }
};

/* ---------- reporting charts (survey overview, statistics) ---------- */

/* line chart into the element id: series of [x, y] points (x in hours, 0 = now), one name each */
function wi_printStatsPlot(id, series, xLabel, yLabel) {
  var el = document.getElementById(id), names = Array.prototype.slice.call(arguments, 4);
  var colors = ['#4572a7', '#89a54e', '#aa4643'], w = 480, h = 200, p = 30, xs = [], ymax = 1;
  if (!el) return;
  series.forEach(function (s) { s.forEach(function (pt) { xs.push(pt[0]); ymax = Math.max(ymax, pt[1]); }); });
  var xmin = Math.min.apply(null, xs.concat([0])), xmax = Math.max.apply(null, xs.concat([0])), dx = (xmax - xmin) || 1;
  function X(v) { return p + (v - xmin) * (w - 2 * p) / dx; }
  function Y(v) { return h - p - v * (h - 2 * p) / ymax; }
  var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + w + '" height="' + (h + 20 * names.length) + '">'
    + '<line x1="' + p + '" y1="' + Y(0) + '" x2="' + (w - p) + '" y2="' + Y(0) + '" stroke="#999"/>'
    + '<line x1="' + p + '" y1="' + p + '" x2="' + p + '" y2="' + Y(0) + '" stroke="#999"/>'
    + '<text x="' + (w / 2) + '" y="' + (h - 5) + '" font-size="11">' + xLabel + '</text>'
    + '<text x="2" y="12" font-size="11">' + yLabel + ' (max ' + ymax + ')</text>';
  series.forEach(function (s, i) {
    svg += '<polyline fill="none" stroke="' + colors[i % 3] + '" points="'
      + s.map(function (pt) { return X(pt[0]) + ',' + Y(pt[1]); }).join(' ') + '"/>';
  });
  names.forEach(function (n, i) {
    svg += '<text x="' + p + '" y="' + (h + 15 + 20 * i) + '" font-size="11" fill="' + colors[i % 3] + '">' + n + '</text>';
  });
  el.innerHTML = svg + '</svg>';
}

/* pie chart into the element id: data is [[[label, count], ...]] */
function wi_printStatsPie(id, data) {
  var el = document.getElementById(id), slices = data[0] || [], total = 0, a = 0, r = 80;
  var colors = ['#4572a7', '#aa4643', '#89a54e', '#80699b', '#3d96ae', '#db843d', '#92a8cd', '#a47d7c'];
  if (!el) return;
  slices.forEach(function (s) { total += s[1]; });
  var svg = '<svg xmlns="http://www.w3.org/2000/svg" width="' + (2 * r + 10) + '" height="' + (2 * r + 10 + 16 * slices.length) + '">';
  slices.forEach(function (s, i) {
    var b = a + 2 * Math.PI * s[1] / (total || 1), c = colors[i % colors.length];
    if (s[1] == total) svg += '<circle cx="' + (r + 5) + '" cy="' + (r + 5) + '" r="' + r + '" fill="' + c + '"/>';
    else if (s[1] > 0) svg += '<path fill="' + c + '" d="M' + (r + 5) + ',' + (r + 5) + ' L' + (r + 5 + r * Math.sin(a)) + ',' + (r + 5 - r * Math.cos(a))
      + ' A' + r + ',' + r + ' 0 ' + (b - a > Math.PI ? 1 : 0) + ',1 ' + (r + 5 + r * Math.sin(b)) + ',' + (r + 5 - r * Math.cos(b)) + ' Z"/>';
    svg += '<text x="5" y="' + (2 * r + 22 + 16 * i) + '" font-size="11" fill="' + c + '">' + s[0] + ': ' + s[1] + '</text>';
    a = b;
  });
  el.innerHTML = svg + '</svg>';
}

/* ---------- Android app ---------- */

/*
 * In the app (window.Android, its bridge) an upload question's file field opens the app's file selection
 * and a button beside it deletes the file; camera, barcode scan, recording and video have no question type:
 * a question's text calls the bridge itself (Android.startCamera('q'), startBarcodeScanner('q'),
 * startRecording('q', false) / stopRecording(), playAudio(file), playVideo(file)). The app calls back
 * the functions below (or sets the field itself: photo, code); each answer goes into the question's
 * field <name>o, which the form sends.
 */

/* an answer field of the interview form */
QDot.androidField = function (name) {
  var form = getForm('test');
  return form && form.elements[name + 'o'];
};

/* a recording ended: its file name is the question's answer */
function audioRecordingCompleted(name, file) {
  var field = QDot.androidField(name);
  if (field) field.value = file;
}

/* a recording was deleted: the question has no answer */
function audioRecordDeleted(name) {
  var field = QDot.androidField(name);
  if (field) field.value = '';
}

/* playback of a recording ended; the page keeps no playing state, so there is nothing to change */
function audioStopped() {
}

/* the upload question in the app: the file field asks the app, the answer field shows the file's name */
QDot.fileupload.inApp = function (name, input, field) {
  input.onclick = function () {
    Android.selectFile(name);
    return false;
  };
  field.type = 'text';
  field.readOnly = true;
  var del = document.createElement('button');
  del.type = 'button';
  del.className = 'qandroid-delete';
  del.appendChild(document.createTextNode('\u2715'));
  del.onclick = function () { Android.deleteFile(name); };
  input.parentNode.insertBefore(del, input.nextSibling);
};

/* the app stored the chosen file (ok) under the question: its original name is the answer; otherwise the
   question's own message */
QDot.fileupload.qAndroid = function (name, ok, fileName) {
  var field = QDot.androidField(name);
  if (ok && field) field.value = fileName;
  else if (!ok) window.alert(QDot.fileupload.txtFileViolation[name] || '');
};

/* the app deleted the question's file (ok): the question has no answer */
QDot.fileupload.onDeleteResponse = function (name, ok) {
  var field = QDot.androidField(name);
  if (ok && field) field.value = '';
};
