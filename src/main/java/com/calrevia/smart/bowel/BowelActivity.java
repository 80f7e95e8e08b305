/*
 * Shows bowel evaluations in one of two modes, chosen by the key extra. In list mode it shows rows
 * built from BowelManager's stored evaluations. In detail mode it shows one evaluation's answers.
 * Adding an evaluation writes an empty one and re-reads it. It then opens RateEventActivity on the
 * NBD questions placed in QuestionsManager. On return, onActivityResult scores and marks the
 * evaluation, may open ShowNbdScoreActivity, and may go on to the irrigation questions. Each
 * result rebuilds tableViewCells, which the list adapter reads directly, and redraws the ListView.
 */
package com.calrevia.smart.bowel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrevia.smart.AnalyticsManager;
import com.calrevia.smart.DataManager;
import com.calrevia.smart.MyActionBar;
import com.calrevia.smart.R;
import com.calrevia.smart.SmartActivity;
import com.calrevia.smart.TranslationManager;
import com.calrevia.smart.events.RateEventActivity;
import com.calrevia.smart.questions.Answer;
import com.calrevia.smart.questions.Question;
import com.calrevia.smart.questions.QuestionsManager;
import com.calrevia.smart.settings.SettingsManager;
import com.calrevia.smart.tableviewcell.TableViewCell;

import java.util.ArrayList;

/**
 * Without a "key" extra: the list of bowel evaluations, newest first, where a new one is added and
 * answered in RateEventActivity. With the "key" extra (an evaluation's date): that evaluation's
 * answers; the "action" extra ShowNbdScoreCommand also shows its NBD score.
 */
public class BowelActivity extends SmartActivity {
	/**
	 * Request codes that tell onActivityResult which step of the add-evaluation chain returned:
	 * the NBD questions, the score screen, or the irrigation questions.
	 */
	private final int rateNbdRequestCode = 1;
	private final int showNbdScoreRequestCode = 2;
	private final int rateIrrigationRequestCode = 3;

	private Context context = null;
	private TranslationManager tm = null;
	private DataManager dm = null;
	private SettingsManager sm = null;
	private BowelManager bm = null;
	private QuestionsManager qm = null;

	private String title = "";
	/**
	 * 0 selects list mode; any other value is the date of the shown evaluation, which
	 * getEvaluationByDate uses as its lookup key.
	 */
	private long key = 0;
	/**
	 * The evaluation being added (list mode) or shown (detail mode); rate, showNbdScore and
	 * onActivityResult all read it.
	 */
	private BowelEvaluation evaluation = null;
	/**
	 * In list mode this has the same order as tableViewCells, so a clicked row position indexes
	 * both.
	 */
	private ArrayList<BowelEvaluation> evaluations = new ArrayList<BowelEvaluation>();
	private ArrayList<TableViewCell> tableViewCells = new ArrayList<TableViewCell>();
	private ListView lv = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bowel);

		context = getBaseContext();
		tm = TranslationManager.getInstance(context);
		dm = DataManager.getInstance(context);
		sm = SettingsManager.getInstance(context);
		bm = BowelManager.getInstance(context);
		qm = QuestionsManager.getInstance(context);

		Bundle extras = getIntent().getExtras();
		title = extras.getString("title");
		key = extras.getLong("key");
		// Defaults to empty, so the equals checks below are false when no action was sent.
		String action = extras.getString("action", "");
		MyActionBar.init(this, extras.getString("parentTitle"), title);

		TextView parentTitleTextView = (TextView) findViewById(R.id.actionbar_parent_title);
		parentTitleTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		lv = (ListView) findViewById(R.id.bowel_listView);
		// The adapter's resource argument goes unused because getView inflates each cell's own
		// layout.
		lv.setAdapter(new MyListAdapter(this, 0));
		Button addButton = (Button) findViewById(R.id.bowel_add_button);

		if (key == 0) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addEvaluation();
				}
			});
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					showDetails(evaluations.get(position));
				}
			});
			initTableViewCells();
			// Lets a caller open this screen straight into a new evaluation.
			if (BowelManager.addEvaluationAction.equals(action)) {
				addEvaluation();
			}
			AnalyticsManager.getInstance(context).Track(AnalyticsManager.View.Evaluation, AnalyticsManager.Action.Open);
		} else {
			addButton.setVisibility(View.GONE);
			// Loaded before initTableViewCells, which builds detail rows only for a non-null
			// evaluation; a date with no match leaves the list empty.
			evaluation = bm.getEvaluationByDate(key);
			initTableViewCells();
			if (BowelManager.ShowNbdScoreCommand.equals(action)) {
				showNbdScore();
			}
			AnalyticsManager.getInstance(context).Track(AnalyticsManager.View.Evaluation, AnalyticsManager.Action.Details);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RateEventActivity has stored the answers when it paused, whatever its result
		switch (requestCode) {
		// Scores the NBD answers that rate() placed in QuestionsManager. The evaluation is marked
		// complete only when every scored question has a choice, and only then does the score
		// screen open.
		case rateNbdRequestCode: {
			ArrayList<Question> questions = qm.getQuestions();
			evaluation.calculateScore(questions);
			evaluation.setNbdQuestionsCompleted(allQuestionsAnswered(questions) ? 1 : 0);
			bm.writeEvaluation(evaluation);
			if (evaluation.getNbdQuestionsCompleted() == 1) {
				showNbdScore();
			}
		} break;
		case showNbdScoreRequestCode: {
			// Continue is RESULT_OK only for the full bowel evaluation type
			if (resultCode == RESULT_OK) {
				rate(BowelManager.IrrigationQuestionsFilename, rateIrrigationRequestCode);
			}
		} break;
		case rateIrrigationRequestCode: {
			// Complete when every irrigation question has an answer, as its details show it; no
			// ticked checkbox is an answer too (no problems)
			boolean answered = true;
			for (Question question : qm.getQuestions()) {
				// The &= keeps a single unanswered question false for the rest of the loop.
				answered &= !answerText(question).isEmpty() || question.findAnswerWithType(TableViewCell.Checkbox) != null;
			}
			evaluation.setIrrigationQuestionsCompleted(answered ? 1 : 0);
			bm.writeEvaluation(evaluation);
		} break;
		}

		// Rebuilt after every result, so the completion flags and scores written above show up in
		// the list or the details.
		initTableViewCells();
		lv.invalidateViews();
	}

	private void addEvaluation() {
		BowelEvaluation newEvaluation = new BowelEvaluation();
		bm.writeEvaluation(newEvaluation);
		// Re-read, so that RateEventActivity finds and writes the same evaluation
		initTableViewCells();
		lv.invalidateViews();
		// Looked up by the new object's date; the instance found is the one that rate and
		// onActivityResult go on to update.
		evaluation = bm.getEvaluationByDate(newEvaluation.getDate());
		// Doing the evaluation clears the bowel reminder
		dm.writeSysParam(DataManager.SysParamKey.bowelReminderActive, Boolean.valueOf(false));
		rate(BowelManager.NbdQuestionsFilename, rateNbdRequestCode);
	}

	/**
	 * Hands a JSON question file to RateEventActivity through QuestionsManager's shared question
	 * list; onActivityResult later reads the answers back from that same list with
	 * qm.getQuestions. A file that yields no questions starts nothing, so no result ever arrives
	 * for that request code.
	 */
	private void rate(String questionsFilename, int requestCode) {
		ArrayList<Question> questions = bm.readQuestions(questionsFilename);
		if (questions.size() < 1) {
			return;
		}
		qm.putQuestions(questions);

		Intent intent = new Intent(context, RateEventActivity.class);
		intent.putExtra("type", RateEventActivity.bowelType);
		intent.putExtra("parentTitle", title);
		intent.putExtra("title", tm.getString(R.string.bowelevaluationsurvey));
		intent.putExtra("finishButtonId", R.string.finishrating);
		// key and parentCompositeId tie the answers to this evaluation; the details view later
		// reads them back through getCompositeId.
		intent.putExtra("key", evaluation.getDate().longValue());
		intent.putExtra("parentCompositeId", evaluation.getCompositeId());
		intent.putExtra("questionIndex", 0);
		intent.putExtra("locked", false);
		intent.putExtra("browsing", true);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Complete when every question with scored answers has one of them chosen.
	 */
	private boolean allQuestionsAnswered(ArrayList<Question> questions) {
		for (Question question : questions) {
			int scored = 0, chosen = 0;
			for (Answer answer : question.getAnswers()) {
				// Answers without a score neither need a choice nor count as one. For example,
				// three scored options with none at value "1" give scored 3 and chosen 0, so the
				// method returns false.
				if (!answer.getScore().isEmpty()) {
					scored++;
					chosen += answer.getValue().equals("1") ? 1 : 0;
				}
			}
			if (scored > 0 && chosen == 0) {
				return false;
			}
		}
		return true;
	}

	private void showDetails(BowelEvaluation bowelEvaluation) {
		// Opens another instance of this activity in detail mode; a completed evaluation also gets
		// its score screen on arrival.
		Intent intent = new Intent(context, BowelActivity.class);
		intent.putExtra("parentTitle", title);
		intent.putExtra("title", title);
		intent.putExtra("key", bowelEvaluation.getDate().longValue());
		if (bowelEvaluation.getNbdQuestionsCompleted() == 1) {
			intent.putExtra("action", BowelManager.ShowNbdScoreCommand);
		}
		startActivity(intent);
	}

	/**
	 * The previous score is that of the latest completed evaluation before this one.
	 */
	private void showNbdScore() {
		// ScoreUnknown stays when no earlier completed evaluation exists, as for the first one.
		int previousScore = BowelManager.ScoreUnknown;
		long previousDate = 0;
		for (BowelEvaluation e : bm.getEvaluations()) {
			// Trace: with evaluations dated 100 (complete, score 7), 200 (incomplete) and 300
			// (current), previousDate becomes 100 and previousScore 7. The incomplete one and the
			// current one are skipped.
			if (e.getNbdQuestionsCompleted() == 1 && e.getDate() < evaluation.getDate() && e.getDate() > previousDate) {
				previousDate = e.getDate();
				previousScore = e.getScore();
			}
		}

		Intent intent = new Intent(context, ShowNbdScoreActivity.class);
		intent.putExtra("previousScore", previousScore);
		intent.putExtra("currentScore", evaluation.getScore().intValue());
		startActivityForResult(intent, showNbdScoreRequestCode);
	}

	private void initTableViewCells() {
		tableViewCells.clear();
		if (key == 0) {
			// readEvaluations refreshes BowelManager's list newest first; the copy keeps row
			// positions stable for the click handler until the next rebuild.
			bm.readEvaluations(BowelManager.BowelKey.date, DataManager.SortDirection.Descending);
			evaluations = new ArrayList<BowelEvaluation>(bm.getEvaluations());
			for (int i = 0; i < evaluations.size(); i++) {
				BowelEvaluation e = evaluations.get(i);
				// Numbers count down from the total, so the oldest evaluation is 1; with 3
				// evaluations, positions 0, 1 and 2 get 3, 2 and 1.
				BowelSummary summary = new BowelSummary(evaluations.size() - i, e.getDate(), e.getNbdQuestionsCompleted(), e.getIrrigationQuestionsCompleted(), e.getScore(), sm);
				tableViewCells.add(TableViewCell.create(tm, summary, TableViewCell.BowelSummary));
			}
		} else if (evaluation != null) {
			// The stored answers are copied onto the questions of the JSON files
			ArrayList<Question> questions = bm.readQuestions(BowelManager.NbdQuestionsFilename);
			// Both surveys are joined so that one detail list covers NBD and irrigation answers.
			questions.addAll(bm.readQuestions(BowelManager.IrrigationQuestionsFilename));
			questions = qm.copyAnswerValues(qm.readQuestions(evaluation.getCompositeId()), questions);
			for (Question question : questions) {
				String answerText = answerText(question);
				// Unanswered questions get no row.
				if (!answerText.isEmpty()) {
					// A question's label answer holds its wording
					Answer label = question.findAnswerWithType(TableViewCell.Label);
					BowelDetail detail = new BowelDetail(tm.getString(label != null ? label.getText() : question.getText()), answerText);
					tableViewCells.add(TableViewCell.create(tm, detail, TableViewCell.BowelDetail));
				}
			}
		}
	}

	/**
	 * A question's answer as its details show it: the texts of its chosen options, and the stored
	 * value of a stepper or rating; empty when unanswered (a stepper or rating at 0 is not set).
	 */
	private String answerText(Question question) {
		String answerText = "";
		for (Answer answer : question.getAnswers()) {
			String type = answer.getType(), value = answer.getValue();
			// Stepper and rating answers show their own value; any other type shows its translated
			// text when its value is "1".
			boolean valued = type.equalsIgnoreCase(TableViewCell.Stepper) || type.equalsIgnoreCase(TableViewCell.Rating);
			// Progress answers never show. For example, chosen options "A" and "B" give "A, B",
			// and a stepper at "3" followed by a chosen "C" gives "3, C", in answer order.
			if (valued ? !value.isEmpty() && !value.equals("0") : value.equals("1") && !type.equalsIgnoreCase(TableViewCell.Progress)) {
				answerText += (answerText.isEmpty() ? "" : ", ") + (valued ? value : tm.getString(answer.getText()));
			}
		}
		return answerText;
	}

	private class MyListAdapter extends ArrayAdapter<String> {
		public MyListAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			// Counts the cells rather than the adapter's own empty list, so the list shows
			// whatever initTableViewCells last built.
			return tableViewCells.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TableViewCell tvc = tableViewCells.get(position);
			// Inflates a fresh view for each row and ignores convertView, since cells of different
			// types use different layouts.
			View view = getLayoutInflater().inflate(tvc.getResourceId(), parent, false);
			tvc.init(view, position, getCount());
			return view;
		}
	}
}
