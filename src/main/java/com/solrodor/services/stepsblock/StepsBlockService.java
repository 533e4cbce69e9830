/*
 * Keeps StepsBlock rows in the local ORMLite database in step with a REST service and answers
 * step-count queries over them. A row whose id is 0 counts as not yet uploaded.
 * createStepsBlockOnServer stores the server-assigned id, which takes the row out of that set.
 * refreshStepsBlocksFromServer replaces the stored rows with the server's, and
 * collectStepsBlocksFromServer appends the server's rows, each inside one SQLite transaction.
 * Outcomes are reported asynchronously through the inherited delegate. The query methods sum the
 * count column per localDate, overall, or for part of a day.
 */
package com.solrodor.services.stepsblock;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.helpers.DateHelpers;
import com.solrodor.model.HekaModel;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.rest.RestStepsBlock;
import com.solrodor.services.AbstractService;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StepsBlockService extends AbstractService {
  private static final String TAG = StepsBlockService.class.getSimpleName();

  public StepsBlockService(Context context) {
    super(context);
  }

  /**
   * Returns a list of StepsBlock objects that haven't yet been uploaded to the server
   */
  public List<StepsBlock> findUnsynchronizedStepsBlocks() {
    // The id = 0 filter defines "unsynchronized". The method returns null on an SQL error, and
    // syncUnsynchronizedStepsBlocks checks for that.
    QueryBuilder<StepsBlock, Integer> queryBuilder = getModel().getStepsBlockDao().queryBuilder();
    Where<StepsBlock, Integer> where = queryBuilder.where();
    try {
      where.eq("id", 0);
      return queryBuilder.query();
    } catch (SQLException e) {
      Log.e(TAG, "findUnsychronizedStepsBlocks SQL error", e);
      return null;
    }
  }

  /**
   * Creates an empty StepsBlock object and associates it with the specified timestamp.
   *
   * This method first checks to see if a StepsBlock object already exists
   * for the given timestamp. If not, it creates a new object.
   */
  public StepsBlock findOrCreateStepsBlock(Date date) {
    // Stays null if more than one row shares this start or if the query fails, so callers must
    // handle a null result.
    StepsBlock stepsBlock = null;
    HekaModel model = getModel();

    // first check to see if a StepsBlock already exists for this date
    QueryBuilder<StepsBlock, Integer> queryBuilder = model.getStepsBlockDao().queryBuilder();
    Where<StepsBlock, Integer> where = queryBuilder.where();
    try {
      where.eq("start", date);
      List<StepsBlock> existingStepsBlocks = queryBuilder.query();

      if(existingStepsBlocks.size() == 0) {
        // create a new StepsBlock object
        stepsBlock = new StepsBlock();
        stepsBlock.setStart(date);

        Log.v(TAG, "creating new stepssblock for date " + date);
        // The row is persisted at once, so a later call with the same date takes the single-match
        // branch instead of creating a duplicate.
        model.getStepsBlockDao().create(stepsBlock);
      } else if(existingStepsBlocks.size() == 1) {
        Log.v(TAG, "updating existing stepsblock for date " + date);
        stepsBlock = existingStepsBlocks.get(0);
      } else {
        Log.wtf(TAG, "found more than one block in the db with start = " + date);
      }
    } catch (SQLException e) {
      Log.e(TAG, "findOrCreateStepsBlock SQL error", e);
    }
    return stepsBlock;
  }

  public void createStepsBlockOnServer(final StepsBlock stepsBlock) {
    // The call is asynchronous. Each block sent produces its own serviceFinished or serviceFailed
    // callback on the delegate.
    getRest().getRestStepsBlock().create(new RestStepsBlock.Wrapper(stepsBlock), new Callback<RestStepsBlock.Wrapper>() {
      @Override
      public void success(RestStepsBlock.Wrapper result, Response response) {
        try {
          // Copying the server id means the row no longer matches the id = 0 filter of
          // findUnsynchronizedStepsBlocks.
          stepsBlock.setId(result.stepsBlock.getId());
          getModel().getStepsBlockDao().update(stepsBlock);

          if(delegate != null)
            delegate.serviceFinished(StepsBlockService.this);
        } catch (SQLException e) {
          Log.e(TAG, "StepsBlock not updated in local DB", e);
          if (delegate != null) {
            delegate.serviceFailed(StepsBlockService.this, "StepsBlock sync succeeded on server, but failed to update locally");
          }
        }
      }

      @Override
      public void failure(RetrofitError error) {
        Log.e(TAG, "REST call failed: " + error);
        if (delegate != null) {
          delegate.serviceFailed(StepsBlockService.this, "StepsBlock sync failed");
        }
      }
    });
  }

  public void syncUnsynchronizedStepsBlocks() {
    final List<StepsBlock> unsyncedItems = findUnsynchronizedStepsBlocks();
    if (unsyncedItems != null) {
      final int totalCount = unsyncedItems.size();
      Log.d(TAG, "synchronizing " + totalCount + " steps blocks");

      int counter = 1;

      // Requests are started one after another without waiting, so their callbacks may arrive in
      // any order.
      for (StepsBlock stepsBlock : unsyncedItems) {
        Log.v(TAG, "synchronizing steps block " + counter + " of " + totalCount);

        // create on server
        // on result, fill the in-memory object with the assigned server id
        // then update the local db
        createStepsBlockOnServer(stepsBlock);

        counter++;
      }
    }
  }


  /**
   * Replaces all local steps blocks with the ones received from the server
   */
  public void refreshStepsBlocksFromServer() {
    // The delete and the inserts both run between beginTransaction and endTransaction.
    // setTransactionSuccessful is reached only if deleteAll returned true and no create failed,
    // otherwise endTransaction rolls the whole batch back.
    getRest().getRestStepsBlock().get(new Callback<RestStepsBlock.StepsBlockList>() {
      @Override
      public void success(RestStepsBlock.StepsBlockList stepsBlockList, Response response) {
        HekaModel model = getModel();
        SQLiteDatabase database = model.getWritableDatabase();
        database.beginTransaction();

        boolean savedAllToLocal = deleteAll();

        for (StepsBlock stepsBlock : stepsBlockList.getStepsBlocks()) {
          Log.v(TAG, "Received steps block: start = " + stepsBlock.getStart() + ", count = " + stepsBlock.getCount());
          // Blocks with no start are skipped without marking the refresh as failed.
          if (stepsBlock.getStart() != null) {
            // localDate is filled from start before storing, and getStepSumsByDay groups on the
            // localDate column.
            stepsBlock.fillLocalDate(stepsBlock.getStart());
            try {
              model.getStepsBlockDao().create(stepsBlock);
            } catch (SQLException e) {
              Log.e(TAG, "Block could not be saved", e);
              savedAllToLocal = false;
              break;
            }
          }
        }

        if (savedAllToLocal)
          database.setTransactionSuccessful();

        database.endTransaction();

        // The delegate is told the outcome only after the transaction has ended.
        if (savedAllToLocal)
          delegate.serviceFinished(StepsBlockService.this);
        else
          delegate.serviceFailed(StepsBlockService.this, "Steps blocks could not be saved");
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        Log.e(TAG, "steps blocks could not be retrieved from the server");
        delegate.serviceFailed(StepsBlockService.this, "Steps blocks could not be retrieved from the server");
      }
    });
  }

  /**
   * Like refreshStepsBlocksFromServer, but existing rows are kept and the received blocks are
   * inserted on top, without checking what is already stored. Progress goes to the delegate as 10
   * before the request and 30 once the response arrives.
   */
  public void collectStepsBlocksFromServer(Date date) {
    RestStepsBlock rest = getRest().getRestStepsBlock();

    delegate.serviceProgress(StepsBlockService.this, 10);
    rest.getFrom(date, new Callback<RestStepsBlock.StepsBlockList>() {

      @Override
      public void success(RestStepsBlock.StepsBlockList stepsBlockList, Response response) {
        delegate.serviceProgress(StepsBlockService.this, 30);
        HekaModel model = getModel();
        SQLiteDatabase database = model.getWritableDatabase();

        database.beginTransaction();

        boolean savedAllToLocal = true;
        for (StepsBlock stepsBlock : stepsBlockList.getStepsBlocks()) {
          Log.v(TAG, "Received steps block: {"
            + "start: " + stepsBlock.getStart()
            + ", count: " + stepsBlock.getCount()
            + ", duration: " + stepsBlock.getDuration()
          + "}");

          if (stepsBlock.getStart() != null) {
            stepsBlock.fillLocalDate(stepsBlock.getStart());
            try {
              model.getStepsBlockDao().create(stepsBlock);
            } catch (SQLException e) {
              Log.e(TAG, "Block could not be saved", e);
              savedAllToLocal = false;
              break;
            }
          }
        }

        if (savedAllToLocal)
          database.setTransactionSuccessful();

        database.endTransaction();

        if (savedAllToLocal)
          delegate.serviceFinished(StepsBlockService.this);
        else
          delegate.serviceFailed(StepsBlockService.this, "Steps blocks could not be saved");
      }

      @Override
      public void failure(RetrofitError retrofitError) {
        Log.e(TAG, "steps blocks could not be retrieved from the server");
        delegate.serviceFailed(StepsBlockService.this, "Steps blocks could not be retrieved from the server");
      }
    });
  }

  /**
   * Sums count per localDate. Rows with a null date or sum are dropped. The start ordering has no
   * effect because the TreeMap re-sorts by date. The result is null on an SQL error and an empty
   * map when there are no rows.
   */
  public StepSums getStepSumsByDay() {
    HekaModel model = getModel();
    QueryBuilder<StepsBlock, Integer> qb = model.getStepsBlockDao().queryBuilder();
    qb.selectRaw("localDate,sum(count)")
      .groupBy("localDate")
      .orderBy("start", false);

    StepSums ss = null;

    try {
      GenericRawResults<String[]> stepSums = model.getStepsBlockDao().queryRaw(qb.prepareStatementString());
      ss = new StepSums();

      for(String[] row: stepSums) {
        if(row[0] != null && row[1] != null) {
          Log.i(TAG, "date " + row[0] + " has " + row[1] + " steps");
          // The date string from the database is parsed by the LocalDate(String) constructor, and
          // the SQL sum is parsed as an Integer.
          ss.put(new LocalDate(row[0]), Integer.valueOf(row[1]));
        }
      }

    } catch (SQLException e) {
      Log.e(TAG, "Set sum query error", e);
    }

    return ss;
  }

  /**
   * With syncedOnly, rows with id 0 are excluded. Boosts stored by addLocalStepboost carry id -1,
   * so they still count. The result is 0 when no rows match, because SQL sum gives null then, and
   * null on an SQL error.
   */
  public Long countSteps(boolean syncedOnly) {
    // sum the step counts of all stored StepsBlock items
    HekaModel model = getModel();

    QueryBuilder<StepsBlock, Integer> qb = model.getStepsBlockDao().queryBuilder();
    qb.selectRaw("sum(count)");

    try {
      if(syncedOnly) {
        qb.where().ne("id", 0);
      }

      String selectCount = qb.prepareStatementString();
      Log.v(TAG, "statement " + selectCount);
      GenericRawResults<String[]> rawResults = model.getStepsBlockDao().queryRaw(selectCount);
      String[] firstResult = rawResults.getFirstResult();

      // if we found at least one value
      if(firstResult != null && firstResult.length > 0) {
        // and that value is not null
        if(firstResult[0] != null) {
          return Long.valueOf(firstResult[0]);
        }
      }

      return 0l;
    } catch (SQLException e) {
      Log.e(TAG, "steps blocks count query error", e);
    }

    return null;
  }

  public void addLocalStepboost(int count){
    StepsBlock sb = new StepsBlock();
    // An id of -1 keeps the boost out of the id = 0 unsynchronized set, so
    // syncUnsynchronizedStepsBlocks never uploads it.
    sb.setId(-1);
    sb.setStart(new Date());
    sb.setCount(count);
    sb.setDuration(300);
    try {
      getModel().getStepsBlockDao().create(sb);
    } catch(SQLException e) {
      Log.e(TAG, "Boost could not be saved", e);
    }
  }

  /**
   * Returns true when the delete statement ran without an SQL error. refreshStepsBlocksFromServer
   * uses that flag to decide whether to commit.
   */
  public boolean deleteAll() {
    HekaModel model = getModel();
    DeleteBuilder<StepsBlock, Integer> deleteBuilder = model.getStepsBlockDao().deleteBuilder();

    try {
      model.getStepsBlockDao().delete(deleteBuilder.prepare());
      return true;
    } catch (SQLException e) {
      Log.e(TAG, "StepsBlocks delete all error", e);
    }

    return false;
  }

  /**
   * Returns step count for a day up to a certain point
   * 0 if no steps found
   */
  public int countStepsForDayUpTo(Date date, boolean positiveCountsOnly) throws SQLException {
    HekaModel model = getModel();

    QueryBuilder<StepsBlock, Integer> qb = model.getStepsBlockDao().queryBuilder();
    qb
      .selectRaw("sum(count)");

      Where<StepsBlock, Integer> where = qb.where();
      where
        .lt("start", new SelectArg())
        .and()
        .ge("start", new SelectArg())
        .and()
        .ge("duration", 0);

      // When the flag is set, rows with zero or negative counts are left out of the sum.
      if(positiveCountsOnly) {
        where.and().gt("count", 0);
      }

      String selectCount = qb.prepareStatementString();
        Log.v(TAG, "statement " + selectCount);

      Timestamp dateTimestamp = new Timestamp(date.getTime());
      Timestamp todayStartTimestamp = new Timestamp(DateHelpers.startOfDay(date, 0).getTime());

      GenericRawResults<String[]> rawResults = model
              .getStepsBlockDao()
              .queryRaw(selectCount, dateTimestamp.toString(), todayStartTimestamp.toString());

      String[] queryResults = rawResults.getFirstResult();

      // if we found at least one value
      if(queryResults != null && queryResults.length > 0) {
        // and that value is not null
        if(queryResults[0] != null) {
          // The sum is parsed as an int, and a null sum (no matching rows) falls through to return
          // 0.
          int answer = Integer.valueOf(queryResults[0]);
          Log.v(TAG, "countStepsForDayUpTo: " + date + " = " + answer);
          return answer;
        }
      }

      Log.v(TAG, "countStepsForDayUpTo: " + date + " returned nothing");
      return 0;
  }

  /**
   * Orders by start descending and keeps one row. With a date, only blocks starting at or after
   * that day's start qualify, with no upper bound, so blocks from later days can be returned. With
   * null, any block qualifies. Returns null when nothing matches.
   */
  public StepsBlock findMostRecentStepsBlockFor(Date date) throws SQLException {
    QueryBuilder<StepsBlock, Integer> queryBuilder = getModel().getStepsBlockDao().queryBuilder();

    queryBuilder.orderBy("start", false)
      .limit(1l);

    if(date != null) {
      queryBuilder
        .where()
        .ge("start", DateHelpers.startOfDay(date, 0));
    }

    List<StepsBlock> answer = queryBuilder.query();

    if(answer.size() > 0) {
      StepsBlock sb = answer.get(0);
      Log.v(TAG, "mostRecentStepsBlock: start = " + sb.getStart() + ", count = " + sb.getCount() + ", duration = " + sb.getDuration());
      return sb;
    }

    Log.v(TAG, "mostRecentStepsBlock not found");
    return null;
  }

}
