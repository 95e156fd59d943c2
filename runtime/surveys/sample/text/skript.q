// Sample survey: one question of each type the engine has (textq, singleq, multiq, numq,
// openq, singlegridq, multigridq, uploadq, passwdq), then the finish page (finished.msg).

// an interviewer may follow the interview (action=cobrowsing&id=<the page's _rpass>)
enablecobrowsing = yes;

// texts of the buttons and the missing-answer message
missingtext = "Please answer the question.";
itemmissingtext = "Please answer each line.";
html {
  continuebuttontext = "Next";
  backbuttontext = "Back";
  backbutton = yes;
  cancelbuttontext = "Cancel";
  cancelbutton = yes;
};

// name = digits before the separator (min max), after it (min max), lowest, highest value, text
opennumformat age = 1 3 0 0 0 120 "Please enter your age in years (0 to 120).";

textq intro;
text = "Welcome to the sample survey. Each page shows one kind of question.";

singleq q1;
text = "How satisfied are you with our service?";
labels = 1 "very satisfied" 2 "satisfied" 3 "neither satisfied nor dissatisfied" 4 "dissatisfied" 5 "very dissatisfied";

multiq q2;
text = "Which of these ways do you use to contact us?";
labels = 1 "e-mail" 2 "messenger" 3 "telephone" 4 "letter" 5 "something else:" open;

numq q3;
text = "How old are you?";
labels = 1 "Age" format age;

openq q4;
text = "What could we do better?";

singlegridq q5;
text = "How do you rate ...";
griditems = 1 "the price" 2 "the quality" 3 "the delivery";
gridlabels = 1 "good" 2 "average" 3 "poor";

multigridq q6;
text = "Where do you buy ...";
griditems = 1 "food" 2 "clothes" 3 "books";
gridlabels = 1 "in a shop" 2 "online" 3 "at a market";

uploadq q7;
text = "You may send us a photo (jpg or png, at most 2 MB).";
maxfilesize = 2048;
extensions = "jpg png";

passwdq q8;
text = "Choose a password for your answers.";
label = "Password";

textq bye;
text = "Thank you. Press the button to send your answers.";

// two grid questions on one screen
screen grids = column (q5 q6);
text = "Please rate and tell us where you buy.";

block main = (intro q1 q2 q3 q4 grids q7 q8 bye);
