/*
 * These tests run a FileCopier on top of a JobQueue that is stored in a file in a temporary
 * directory. The test object registers itself as a listener and records job start and stop events
 * in a blocking queue, which the tests poll with time limits. The tests cover copying a directory
 * tree, a job that fails, a move that ignores a conflict, jobs that survive a save and reload, and
 * how the queue wakes threads that are waiting on it. Each test stops the copier and closes the
 * queue in a finally block.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.event.Listener;
import com.renrilin.queue.JobQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file copier takes copy jobs from a JobQueue in its worker thread; the queue tells its
 * listeners (through its QueuePublisher) when a job starts and stops, and keeps its jobs on disk.
 */
class FileCopierTest {

	/**
	 * Each test gets a new directory, so the "copy.queue" file from one test never carries over
	 * into the next.
	 */
	@TempDir
	File tmp;

	/**
	 * The worker thread adds to this queue while the test thread waits on it; poll returns null on
	 * timeout, so a missing event fails the assertEquals instead of hanging.
	 */
	final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	/**
	 * The Listener built from this object delivers each event to the overload that matches its
	 * type; adding the job id lets the test check that the events belong to the right job.
	 */
	public void handleEvent(JobQueue.JobStartedEvent event) {
		events.add("started " + event.getJob().getId());
	}

	public void handleEvent(JobQueue.JobStoppedEvent event) {
		events.add("stopped " + event.getJob().getId());
	}

	@Test
	void queuedJobsAreCopiedAndTheirEventsPublished() throws Exception {
		File src = new File(tmp, "src");
		new File(src, "sub").mkdirs();
		Files.write(new File(src, "a.txt").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(src, "sub/b.txt").toPath(), new byte[] { 4, 5 });
		File dest = new File(tmp, "dest");
		assertTrue(dest.mkdir());

		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp, "copy.queue").getPath());
		queue.addListeners(new Listener(this));
		FileCopier copier = new FileCopier(queue);
		try {
			CopyJob job = copier.copy(new CopyJob(src.getPath(), dest.getPath()));
			assertEquals("started " + job.getId(), events.poll(10, TimeUnit.SECONDS));
			assertEquals("stopped " + job.getId(), events.poll(10, TimeUnit.SECONDS));
			assertTrue(job.isDone());
			assertFalse(job.isError(), String.valueOf(job.getFirstError()));
			// The total is 5 because a.txt holds 3 bytes and sub/b.txt holds 2.
			assertEquals(2, job.getTotalNumFiles());
			assertEquals(5, job.getTotalNumBytes());
			assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(dest, "src/sub/b.txt").toPath()));
			// The source directory itself is copied into dest as "src", not just its contents.
			assertArrayEquals(new String[] { "src" }, dest.list());

			// A missing source fails the job; nothing is left at the destination.
			CopyJob missing = new CopyJob(new File(tmp, "none").getPath(), dest.getPath());
			// add does not wait for the job, so waitUntilCompleted blocks until the queue is done
			// before the error is checked.
			copier.add(missing);
			queue.waitUntilCompleted();
			assertTrue(missing.isError());
			assertEquals(CopyJob.Error.FILE_NOT_FOUND, missing.getFirstError());
			assertArrayEquals(new String[] { "src" }, dest.list());
		}
		finally {
			// The copier's worker is stopped before the queue it reads from is closed.
			copier.stop();
			queue.close();
		}
	}

	@Test
	void aMoveThatIgnoresAConflictKeepsTheSource() throws Exception {
		File src = new File(tmp, "a.txt");
		Files.write(src.toPath(), new byte[] { 1, 2, 3 });
		File dest = new File(tmp, "dest");
		assertTrue(dest.mkdir());
		Files.write(new File(dest, "a.txt").toPath(), new byte[] { 9 });

		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp, "copy.queue").getPath());
		FileCopier copier = new FileCopier(queue);
		try {
			// dest already holds an a.txt, so with CONFLICT_IGNORE the move skips that file and
			// still ends without error.
			CopyJob job = copier.copy(new CopyJob(src.getPath(), dest.getPath(), CopyJob.Option.MOVE,
					CopyJob.Option.CONFLICT_IGNORE));
			assertTrue(job.isDone());
			assertFalse(job.isError(), String.valueOf(job.getFirstError()));
			// Nothing was moved, so the source stays and the file at the destination is untouched.
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(src.toPath()));
			assertArrayEquals(new byte[] { 9 }, Files.readAllBytes(new File(dest, "a.txt").toPath()));
		}
		finally {
			copier.stop();
			queue.close();
		}
	}

	@Test
	void jobsNotYetRunSurviveInTheQueueFile() throws Exception {
		String file = new File(tmp, "copy.queue").getPath();
		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(file);
		CopyJob first = new CopyJob("/a", "/b");
		queue.add(first);
		CopyJob second = new CopyJob("/c", "/d");
		queue.addTop(second);
		// second goes to the top with addTop but is then paused, so after reloading, getNextJob
		// skips it and returns first.
		queue.pause(second.getId());
		queue.save();
		queue.close();

		JobQueue<CopyJob> reloaded = new JobQueue<CopyJob>(file);
		reloaded.load();
		try {
			// Both jobs were saved, including the paused one.
			assertEquals(2, reloaded.size());
			assertNotNull(reloaded.getJob(first.getId()));
			// The paused job stays paused; the other one is handed out.
			assertEquals(first.getId(), reloaded.getNextJob().getId());
			assertTrue(reloaded.getJob(second.getId()).isPaused());
			// cancel returns the job it removed, which brings the size from 2 down to 1.
			assertEquals(second.getId(), reloaded.cancel(second.getId()).getId());
			assertEquals(1, reloaded.size());
		}
		finally {
			reloaded.close();
		}
	}

	@Test
	void pausingTheLastReadyJobEndsTheWaitForCompletion() throws Exception {
		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp, "copy.queue").getPath());
		CopyJob job = new CopyJob("/a", "/b");
		queue.add(job);
		Thread waiter = new Thread(() -> {
			try {
				queue.waitUntilCompleted();
			}
			catch (InterruptedException e) {
			}
		});
		try {
			waiter.start();
			// The test waits until the thread blocks inside waitUntilCompleted, so the pause is
			// what has to wake it.
			while (waiter.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			queue.pause(job.getId());
			// If the pause did not wake the waiter, the join times out after 10 seconds and
			// isAlive stays true.
			waiter.join(10000);
			assertFalse(waiter.isAlive());
		}
		finally {
			// The interrupt ends a thread that is still blocked; its catch block ignores the
			// exception.
			waiter.interrupt();
			queue.close();
		}
	}

	@Test
	void aJobLeftUndoneIsHandedToAWaitingWorker() throws Exception {
		JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(tmp, "copy.queue").getPath());
		CopyJob job = new CopyJob("/a", "/b");
		queue.add(job);
		BlockingQueue<CopyJob> taken = new LinkedBlockingQueue<CopyJob>();
		Thread worker = new Thread(() -> {
			try {
				taken.add(queue.getNextJob());
			}
			catch (InterruptedException e) {
			}
		});
		try {
			// The main thread takes the only job, so the worker's getNextJob finds no ready job
			// and waits.
			assertEquals(job.getId(), queue.getNextJob().getId());
			worker.start();
			while (worker.getState() != Thread.State.WAITING) {
				Thread.sleep(10);
			}
			// The job is not done, so it is ready again and the idle worker takes it.
			queue.finish(job, false);
			assertEquals(job, taken.poll(10, TimeUnit.SECONDS));
		}
		finally {
			worker.interrupt();
			queue.close();
		}
	}
}
