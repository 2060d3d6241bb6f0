package com.brasanex.util;

import Jama.Matrix;

/**
 * Matrix operations over flat row-major arrays (index = row*cols + col), and the eigenvalues and
 * eigenvectors of a symmetric matrix. The result array is a different array from the operands.
 */
public class MatrixOp {

	private Jama.EigenvalueDecomposition mDecomposition;

	public static void matrixTransposeD(int rows, int cols, double[] a, double[] result) {
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				result[c * rows + r] = a[r * cols + c];
	}

	/**
	 * result (rowsA x colsB) = a (rowsA x colsA) * b (rowsB x colsB); colsA must equal rowsB.
	 */
	public static void matrixMultiplyD(int rowsA, int colsA, double[] a, int rowsB, int colsB, double[] b, double[] result) {
		for (int r = 0; r < rowsA; r++) {
			for (int c = 0; c < colsB; c++) {
				double sum = 0;
				for (int k = 0; k < colsA; k++)
					sum += a[r * colsA + k] * b[k * colsB + c];
				result[r * colsB + c] = sum;
			}
		}
	}

	public static void matrixSumD(int rows, int cols, double[] a, double[] b, double[] result) {
		for (int i = 0; i < rows * cols; i++)
			result[i] = a[i] + b[i];
	}

	/**
	 * result = a - b
	 */
	public static void matrixDiffD(int rows, int cols, double[] a, double[] b, double[] result) {
		for (int i = 0; i < rows * cols; i++)
			result[i] = a[i] - b[i];
	}

	/**
	 * result = a^-1 for an n x n matrix a; a singular matrix throws RuntimeException.
	 */
	public static void matrixInverseD(int n, double[] a, double[] result) {
		double[][] rows = new double[n][n];
		for (int r = 0; r < n; r++)
			System.arraycopy(a, r * n, rows[r], 0, n);
		double[][] inverse = new Matrix(rows).inverse().getArray();
		for (int r = 0; r < n; r++)
			System.arraycopy(inverse[r], 0, result, r * n, n);
	}

	/**
	 * Decomposes the n x n matrix a; getRealEigenvalues and getV then give its eigenvalues and
	 * eigenvectors (column i of V belongs to eigenvalue i).
	 */
	public void EigenvalueDecomposition(double[][] a, int n) {
		mDecomposition = new Matrix(a, n, n).eig();
	}

	public double[] getRealEigenvalues() {
		return mDecomposition.getRealEigenvalues();
	}

	public double[][] getV() {
		return mDecomposition.getV().getArray();
	}
}
