// Model "standard" of the survey manager (config/models/standard/standard is copied to
// surveys/<new survey>): a start page and one question, to be replaced by the survey's own script.

textq intro;
text = "Welcome to the survey.";

singleq q1;
text = "Your first question";
labels = 1 "yes" 2 "no";

block main = (intro q1);
