package kr.co.tk.skt.playdoll.thread;

/**
 * java.lang.Thread 가 아니라 작업 스레드를 하나씩 만들어 run() 을 돌린다. stop() 뒤 start() 로 다시 시작할 수 있다.
 * state: 0 정지, 1 실행, 2 일시정지. isAlive() 는 "start 되었고 stop 되지 않음"이다.
 */
public class BaseThread implements Runnable {
	private volatile int state;
	private volatile Thread worker;
	private final ThreadLocal<Thread> mine = new ThreadLocal<Thread>();

	public synchronized void start() {
		if(state != 0) return;
		state = 1;
		worker = new Thread() {
			public void run() {
				mine.set(this);
				BaseThread.this.run();
			}
		};
		worker.start();
	}

	public void run() {
	}

	public void stop() {
		state = 0;
		Thread t = worker;
		if(t != null) t.interrupt();
	}

	// 이전 start() 의 작업 스레드에서 물으면 false
	public boolean isAlive() {
		Thread t = mine.get();
		return state != 0 && (t == null || t == worker);
	}

	public int getState() {
		return state;
	}

	public void suspend() {
		if(state == 1) state = 2;
	}

	public void resume() {
		if(state != 2) return;
		state = 1;
		worker.interrupt();
	}
}
