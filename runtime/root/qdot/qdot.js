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
   Android app (its submit handler already ran preSubmit) the fields go to the bridge as name=value&... */
function submitForm(form) {
  if (window.Android) Android.processFormData(jQuery(form).serializeArray().map(function (f) { return f.name + '=' + f.value; }).join('&'));
  else if (QDot.preSubmit()) form.submit();
}

/* sets the server action a form sends */
function changeFormAction(formName, action) {
  setFormValue(getForm(formName), 'action', action);
}

/* interview: ask the server for the current screen in another language */
function changeLanguage(lang) {
  var form = getForm('test');
  setFormValue(form, 'action', 'changelang');
  setFormValue(form, 'file', lang);
  form.submit();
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
      a.href = 'SurveyServlet?action=dolicense';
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
          GUI.button('\u00d7', act('androiddeletesurvey', { survey: s.name }))];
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
      // the page's defines field (q-scriptcheck-defines) goes with the new check
      var defines = document.getElementById('q-scriptcheck-defines');
      window.location.href = 'SurveyServlet?action=checkskript2&survey=' + encodeURIComponent(survey)
        + (defines && defines.value ? '&defines=' + encodeURIComponent(defines.value) : '');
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

/* a labelled input; attrs are the input's (name, type, value, ...) */
GUI.field = function (label, attrs) {
  var input = GUI.el(attrs.type === 'textarea' ? 'textarea' : (attrs.type === 'select' ? 'select' : 'input'), jQuery.extend({}, attrs,
    attrs.type === 'textarea' || attrs.type === 'select' ? { type: null } : {}));
  return GUI.el('div', { 'class': 'qfield' }, GUI.el('label', null, label, ' ', input));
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
    if (jQuery.isArray(lines)) lines.forEach(function (l) { list.push(GUI.el('div', { 'class': 'errormessage' }, l)); });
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

  /* feedback button: a small form that posts the respondent's remark (action=feedback) */
  feedback: {
    init: function () {
      var holder = document.getElementById('gess-q-feedback-button');
      var form = getForm('test');
      if (!holder || !form) return;
      var link = document.createElement('a');
      link.href = '#';
      link.className = 'qfeedback';
      link.appendChild(document.createTextNode(holder.getAttribute('title')));
      link.onclick = function () {
        var msg = window.prompt(holder.getAttribute('title'));
        if (msg) {
          var data = new FormData();
          data.append('action', 'feedback');
          data.append('survey', form.elements['survey'].value);
          data.append('lfd', form.elements['lfd'].value);
          data.append('screen', form.elements['qname'].value);
          data.append('resolution', screen.width + 'x' + screen.height);
          data.append('msg', msg);
          var xhr = new XMLHttpRequest();
          xhr.open('POST', 'SurveyServlet');
          xhr.send(data);
        }
        return false;
      };
      holder.appendChild(link);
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

  /* open labels: typing into a label's open field selects that label */
  openlabels: {
    init: function (qname, type) {
      var form = getForm('test');
      if (!form) return;
      var fields = form.querySelectorAll('input[type=text][name^="' + qname + '"], textarea[name^="' + qname + '"]');
      for (var i = 0; i < fields.length; i++) {
        fields[i].addEventListener('input', function () {
          var row = this.closest('tr') || this.parentNode;
          var box = row && row.querySelector('input[type=radio], input[type=checkbox]');
          if (box && this.value) box.checked = true;
        });
      }
    },
    /* a graphical label button was pressed: its open field takes the focus */
    onButton: function (qname, type) {
      var form = getForm('test');
      var f = form && form.querySelector('input[type=text][name^="' + qname + '"], textarea[name^="' + qname + '"]');
      if (f) f.focus();
    }
  },

  buttons: {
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
  handleKeyBoardActivation: function () {
    QDot.keyboard.activate();
    if (keyboard.autoFocus) {
      var form = getForm('test');
      var first = form && form.querySelector('input[type=text], input[type=number], textarea');
      if (first) first.focus();
    }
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
